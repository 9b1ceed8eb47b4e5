/*
 * Pairs a possibly null value with the epoch-millisecond time it was fetched.
 */
package app.healing

data class CacheEntry<T>(
    val value: T?,
    val fetchedAtMs: Long,
)
