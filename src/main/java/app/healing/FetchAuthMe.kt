package app.healing

import android.content.Context
import android.util.Log

// ── /api/auth/me ─────────────────────────────────────────────────────────
// Returns true when the request succeeds, false when no token is set or the
// request fails. Populates actorRole / actorIsAdmin and persists both values
// to SharedPreferences.
@Suppress("ReturnCount", "TooGenericExceptionCaught")

fun fetchAuthMe(serverName: String): Boolean {
    // Without a token no request is made, and the cached role values stay unchanged.
    if (HealingBridge.apiToken.isBlank()) return false
    return try {
        // Every configured route is tried in turn, as for the other reads.
        val raw = HealingBridge.requestWithFallback(
            "/api/auth/me",
            connectMs = 4000,
            readMs = 6000,
        )
        // A missing role becomes an empty string, and a missing is_admin counts as false.
        val role = raw.optString("role").trim()
        val isAdmin = raw.optBoolean("is_admin", false)
        // Memory is updated first; preferences are written only when appContext is set.
        HealingBridge.actorRole = role
        HealingBridge.actorIsAdmin = isAdmin
        // Persist the role and admin flag.
        HealingBridge.appContext
            ?.getSharedPreferences("healing_bridge_prefs", Context.MODE_PRIVATE)
            ?.edit()
            ?.putString("actor_role", role)
            ?.putBoolean("actor_is_admin", isAdmin)
            ?.apply()
        true
    } catch (error: Throwable) {
        Log.w("HealingBridge", "fetchAuthMe failed", error)
        false
    }
}
