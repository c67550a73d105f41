/*
 * Holds the application Context for singletons that have none of their own. get() throws until
 * set() has run.
 */
package cz.talrotro.dejfixhub.util

import android.content.Context

/**
 * Drží kontext aplikace: AppDatabase.init ho ukládá, AppDatabase.get() a SecureStore.get() ho čtou.
 */
object AppCtx {
    /**
     * Volatile, so a value set on one thread is seen by readers on other threads.
     */
    @Volatile
    private var context: Context? = null

    fun set(ctx: Context) {
        // Keeps only the application context, so an Activity passed in is not kept alive.
        context = ctx.applicationContext
    }

    fun get(): Context = context
        ?: throw IllegalStateException("AppCtx is not set: TalrotroHubApp.onCreate must call AppDatabase.init first.")
}
