/*
 * Keeps the bridge bearer token in encrypted preferences that are opened lazily and then cached
 * for the process. getPrefs builds the store under a lock and retries once after a failed open
 * deletes the file. It then runs the legacy migration before publishing the cached store.
 * getBridgeToken and save both go through getPrefs, so the first call from either one pays the
 * setup cost.
 */
package app.healing

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

// SECURITY NOTE: the HealingBridge bearer token stays in
// EncryptedSharedPreferences. The legacy plaintext token copy is migrated into
// encrypted storage and then deleted from the old plain preferences file.
object SecureTokenStore {
    private const val TAG = "SecureTokenStore"

    /**
     * The same name is used to create the store and to delete it after a failed open, so the two
     * must stay equal.
     */
    private const val ENCRYPTED_PREFS_FILE = "healing_secure_prefs"

    /**
     * Volatile so that the unlocked read in getPrefs sees a store another thread published inside
     * the lock.
     */
    @Volatile
    var cachedPrefs: SharedPreferences? = null

    // One-time migration from the legacy plaintext store.
    fun migrateLegacyToken(context: Context, securePrefs: SharedPreferences) {
        val legacy = context.getSharedPreferences("healing_bridge_prefs", Context.MODE_PRIVATE)
        if (legacy.contains("bridge_api_token")) {
            val legacyToken = legacy.getString("bridge_api_token", "").orEmpty()
            // Copies only a non-empty legacy token, and never over one already stored. For
            // example, legacy "abc" with an empty encrypted value is copied, but with encrypted
            // "xyz" it is dropped.
            if (legacyToken.isNotEmpty() && securePrefs.getString("bridge_api_token", "").isNullOrEmpty()) {
                securePrefs.edit { putString("bridge_api_token", legacyToken) }
                Log.i(TAG, "migrated legacy bearer token into encrypted store")
            }
            // The legacy key is removed whenever it is present, even if nothing was copied, so
            // later calls find nothing to migrate.
            legacy.edit { remove("bridge_api_token") }
        }
    }

    /**
     * Returns null instead of throwing, so getPrefs can decide to try again.
     */
    fun createEncryptedPrefs(context: Context): SharedPreferences? = try {
        EncryptedSharedPreferences.create(
            context,
            ENCRYPTED_PREFS_FILE,
            MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    } catch (throwable: Throwable) {
        // Drop the unreadable file so the caller can retry once.
        Log.w(TAG, "encrypted prefs open failed, resetting: ${throwable.message}")
        context.deleteSharedPreferences(ENCRYPTED_PREFS_FILE)
        null
    }

    fun getPrefs(context: Context): SharedPreferences {
        // Fast path: once the store is cached, no lock is taken.
        cachedPrefs?.let { return it }
        return synchronized(this) {
            // Checked again under the lock, so threads that raced past the fast path create the
            // store only once.
            cachedPrefs?.let { return@synchronized it }
            val appContext = context.applicationContext
            // The second attempt opens a fresh file, because the first failure deleted the old
            // one. If both attempts fail, every caller of getPrefs gets this exception.
            val finalPrefs = createEncryptedPrefs(appContext) ?: createEncryptedPrefs(appContext)
            ?: throw IllegalStateException("EncryptedSharedPreferences unavailable after reset")
            // Migration finishes before the store is published, so no reader sees it without the
            // migrated token.
            migrateLegacyToken(appContext, finalPrefs)
            cachedPrefs = finalPrefs
            finalPrefs
        }
    }

    /**
     * Returns an empty string when no token is stored.
     */
    fun getBridgeToken(context: Context): String = getPrefs(context).getString("bridge_api_token", "").orEmpty()

    fun save(context: Context, token: String) {
        getPrefs(context).edit { putString("bridge_api_token", token) }
    }
}
