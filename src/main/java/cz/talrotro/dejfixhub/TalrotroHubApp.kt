/*
 * Initializes AppDatabase at process start, before any activity or the autofill service can call
 * AppDatabase.get().
 */
package cz.talrotro.dejfixhub

import android.app.Application
import cz.talrotro.dejfixhub.data.AppDatabase

class TalrotroHubApp : Application() {
  override fun onCreate() {
    super.onCreate()
    AppDatabase.init(this)
  }
}
