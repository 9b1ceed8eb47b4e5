/*
 * Keeps one persistent set of seen ids in private SharedPreferences and reports whether an id is
 * new.
 */
package app.healing

import android.content.Context

private const val SEEN_PREFS = "healing_seen_events"
private const val KEY_SEEN = "seen_ids"
private val seenLock = Any()

/**
 * Records [eventId] in the persistent seen-event store. True only the first time an id is
 * recorded, so a redelivered push event notifies once.
 */
fun markEventSeen(context: Context, eventId: String): Boolean = synchronized(seenLock) {
    val prefs = context.getSharedPreferences(SEEN_PREFS, Context.MODE_PRIVATE)
    val seen = prefs.getStringSet(KEY_SEEN, emptySet()).orEmpty()
    if (eventId in seen) return false
    // A new set is written with plus, because the set that getStringSet returns must not be
    // modified. The synchronous commit under the lock stops two callers from both reading the old
    // set and losing an id.
    prefs.edit().putStringSet(KEY_SEEN, seen + eventId).commit()
    true
}

/**
 * The alert worker's side of the same store, under its own "pull-" keys: true the first time
 * [key] is pulled, false once it was.
 */
fun markPullSeen(context: Context, key: String): Boolean = markEventSeen(context, key)
