/*
 * Keeps link passwords and per-domain username and password pairs in encrypted SharedPreferences.
 * One shared instance is built from AppCtx, and its master key and preferences are created lazily,
 * so the first read or write does the keystore and file setup. Link passwords are keyed by link
 * id, and domain entries by the lowercased domain, so "Example.COM" and "example.com" both map to
 * "du_example.com". Writes use apply, which updates memory at once and saves to disk in the
 * background.
 */
package cz.talrotro.dejfixhub.security

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import cz.talrotro.dejfixhub.util.AppCtx

/**
 * SecureStore – šifrované úložiště pro heslo podle id odkazu a případně doménové přihlašovací údaje.
 */
class SecureStore private constructor(private val ctx: Context) {

    companion object {
        @Volatile private var instance: SecureStore? = null
        /**
         * The first check skips the lock once the instance exists, and the second check inside
         * synchronized stops two threads from each building an instance on first access.
         */
        fun get(): SecureStore = instance ?: synchronized(this) {
            instance ?: SecureStore(AppCtx.get()).also { instance = it }
        }
    }

    private val masterKey: MasterKey by lazy {
        // The AES256_GCM key is held by the Android Keystore and encrypts the preference keys and
        // values.
        MasterKey.Builder(ctx)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
    }

    private val prefs: SharedPreferences by lazy {
        EncryptedSharedPreferences.create(
            ctx,
            "dejfixhub_secure",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    // ===== Heslo k odkazu =====
    fun setPassword(linkId: Long, password: String) {
        prefs.edit().putString(linkPwKey(linkId), password).apply()
    }

    fun getPassword(linkId: Long): String? = prefs.getString(linkPwKey(linkId), null)

    /** Odstraní šifrované heslo pro daný odkaz, pokud existuje. */
    fun clearPassword(linkId: Long) {
        prefs.edit().remove(linkPwKey(linkId)).apply()
    }

    // ===== Přihlašovací údaje per doména =====
    fun setDomainCredentials(domain: String, username: String, password: String) {
        // Both entries go through one editor, so the username and password are applied together.
        prefs.edit()
            .putString(domainUserKey(domain), username)
            .putString(domainPwKey(domain), password)
            .apply()
    }

    fun getDomainUsername(domain: String): String? = prefs.getString(domainUserKey(domain), null)

    fun getDomainPassword(domain: String): String? = prefs.getString(domainPwKey(domain), null)

    /** Odstraní uložené přihlašovací údaje a heslo pro doménu, pokud existují. */
    fun clearDomainCredentials(domain: String) {
        prefs.edit()
            .remove(domainUserKey(domain))
            .remove(domainPwKey(domain))
            .apply()
    }

    private fun linkPwKey(id: Long) = "pw_$id"
    private fun domainUserKey(domain: String) = "du_${domain.lowercase()}"
    private fun domainPwKey(domain: String) = "dp_${domain.lowercase()}"
}
