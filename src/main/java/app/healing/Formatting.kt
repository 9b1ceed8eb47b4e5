/*
 * Turns timestamps, byte counts and timeline entries into short display strings.
 */
package app.healing

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Built once, in the device's default zone at load time.
 */
private val timestampFormat = DateTimeFormatter.ofPattern("dd.MM HH:mm").withZone(ZoneId.systemDefault())

/** An ISO-8601 time as "dd.MM HH:mm" in local time; other text is shown as it is, blank as "". */
fun formatTimestamp(value: String): String {
    val trimmed = value.trim()
    if (trimmed.isBlank()) return ""
    // Text that is not an ISO instant comes back trimmed and otherwise unchanged.
    return runCatching { timestampFormat.format(Instant.parse(trimmed)) }.getOrDefault(trimmed)
}

/** A byte count in binary units, e.g. 1536 → "1.5 KB"; zero or less is "". */
fun formatBytes(bytes: Long): String {
    if (bytes <= 0L) return ""
    val units = listOf("B", "KB", "MB", "GB", "TB")
    var value = bytes.toDouble()
    var unit = 0
    // Divides by 1024 until the value is under 1024 or the unit is TB: 1536 → 1.5 KB; beyond TB
    // the number just grows.
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024
        unit++
    }
    // Plain bytes print without decimals (512 → "512 B"), and Locale.US keeps the dot as the
    // decimal mark.
    return if (unit == 0) "$bytes B" else String.format(Locale.US, "%.1f %s", value, units[unit])
}

/** A timeline entry's time: relative first, then the formatted timestamp. */
fun entryLabel(entry: TimelineEntryState): String =
    listOf(entry.relativeTime.trim(), formatTimestamp(entry.occurredAt)).filter { it.isNotBlank() }.joinToString(" • ")
