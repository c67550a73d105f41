/*
 * Stores single values under fixed keys in the private "ui_prefs" file. Each call fetches the
 * SharedPreferences again from the given Context, and apply() returns before the write reaches
 * disk.
 */
package cz.talrotro.dejfixhub.util

import android.content.Context
import android.content.SharedPreferences

/**
 * Drobná nastavení UI v SharedPreferences aplikace.
 */
object UiPrefs {
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("ui_prefs", Context.MODE_PRIVATE)

    fun setLastOpenLinkId(ctx: Context, id: Long) {
        prefs(ctx).edit().putLong("last_open_link_id", id).apply()
    }

    // Zařízení, jehož export v synchronizační složce naposledy našel scanLocalDb.
    fun getLastSeenDevice(ctx: Context): String? = prefs(ctx).getString("last_seen_device", null)

    fun setLastSeenDevice(ctx: Context, device: String) {
        prefs(ctx).edit().putString("last_seen_device", device).apply()
    }
}
