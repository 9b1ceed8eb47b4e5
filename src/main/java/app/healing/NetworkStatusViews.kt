/*
 * Turns plain text reports made of `NET|` lines into Compose cards for network status.
 * ShowNetSections parses the text and groups lines under the `SECTION` line that came before them.
 * It hands each group's field lists to ShowSection. ShowSection picks one layout from the kind of
 * the group's first entry, then draws the group through ShowKeyValueGroups, ShowCheckItem,
 * ShowLabelValue or plain Text. The port map at the top labels port numbers in the PORT and PROC
 * layouts.
 */
@file:JvmName("NetworkStatusViews")

package app.healing

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Keys are port numbers as strings, because fields are looked up exactly as split from the line. A
 * port written with padding or a protocol suffix finds no name.
 */
private val wellKnownPorts = mapOf(
    "22" to "SSH", "53" to "DNS", "80" to "HTTP", "443" to "HTTPS",
    "25" to "SMTP", "587" to "SMTP", "143" to "IMAP", "993" to "IMAPS",
    "3306" to "MySQL", "5432" to "PostgreSQL", "6379" to "Redis",
    "27017" to "MongoDB", "9000" to "ClickHouse", "8123" to "ClickHouse",
    "8080" to "HTTP-alt", "9090" to "Prometheus", "3000" to "Grafana",
    "6443" to "k8s API", "2379" to "etcd", "18080" to "WF bridge", "19080" to "WF CP",
)

/**
 * Parses `NET|...` lines, groups them into named sections and renders each non-empty
 * section as its own card.
 */
@Composable
fun ShowNetSections(text: String) {
    // Sections keep the order in which their `SECTION` lines appear, and each line attaches to the
    // most recent one.
    val sections = ArrayList<Section>()
    for (raw in text.lineSequence()) {
        val line = raw.trim()
        // Only trimmed lines that begin with `NET|` count; every other line of the text is
        // ignored.
        if (!line.startsWith("NET|")) continue
        val parts = line.split("|")
        val kind = if (parts.size > 1) parts[1] else ""
        // A header line only opens a new section and adds no entry, so a header followed by no
        // data leaves an empty section.
        if (kind == "SECTION") {
            val name = if (parts.size > 2) parts[2] else ""
            sections.add(Section(name))
            continue
        }
        // Data that comes before any header goes into an untitled section made on demand. Later
        // untitled data joins it until a header appears.
        var current = sections.lastOrNull()
        if (current == null) { current = Section(""); sections.add(current) }
        current.entries.add(parts.drop(1))
    }
    // Sections that got no data lines are left out, so a header with nothing under it draws no
    // card.
    val rendered = sections.filter { it.entries.isNotEmpty() }
    // Nothing is emitted at all, not even the outer Column, when no section has data.
    if (rendered.isEmpty()) return
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        rendered.forEach { section ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0x06FFFFFF))
                    .border(1.dp, Color(0x12FFFFFF), RoundedCornerShape(10.dp))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = section.title.uppercase(),
                    color = StatusTheme.warningColor,
                    fontWeight = FontWeight.Medium,
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.labelSmall,
                )
                // Rendering is delegated per section, so one card's layout does not depend on the
                // other cards.
                ShowSection(section.entries)
            }
        }
    }
}

@Composable
fun ShowSection(entries: ArrayList<List<String>>) {
    // The layout is chosen from the first entry's kind alone. Every entry in the section is then
    // drawn as that kind, whatever its own index 0 holds. An empty list falls through to the
    // generic branch, which draws nothing.
    when (entries.getOrNull(0)?.getOrNull(0)) {
        "IF" -> {
            // Fields are [IF, name, state]. Only the exact state `up` chooses the up glyph and the
            // low colour; any other value, or a missing one, counts as down.
            val colored = entries.mapTo(ArrayList(entries.size)) { p ->
                val up = (p.getOrNull(2) ?: "") == "up"
                Pair(
                    "${p.getOrNull(1) ?: ""} ${if (up) "\u2191" else "\u2193"}",
                    if (up) StatusTheme.lowColor else StatusTheme.criticalColor,
                )
            }
            ShowKeyValueGroups(colored)
        }
        "ADDR" -> Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Fields are [ADDR, label, value]; missing fields show as empty text.
            entries.forEach { p -> ShowLabelValue(p.getOrNull(1) ?: "", p.getOrNull(2) ?: "") }
        }
        "DNS" -> Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Fields are [DNS, name, status, detail]. The check passes only when status is exactly
            // `ok`.
            entries.forEach { p ->
                ShowCheckItem(p.getOrNull(1) ?: "", (p.getOrNull(2) ?: "") == "ok", p.getOrNull(3) ?: "")
            }
        }
        "PING" -> Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            entries.forEach { p ->
                val name = p.getOrNull(1) ?: ""
                // A blank name shows the fixed label alone; otherwise the name is appended after a
                // space.
                val label = if (name.isBlank()) "\u0428\u043b\u044e\u0437" else "\u0428\u043b\u044e\u0437 $name"
                ShowCheckItem(label, (p.getOrNull(2) ?: "") == "ok", p.getOrNull(3) ?: "")
            }
        }
        "PORT" -> {
            val colored = ArrayList<Pair<String, Color>>()
            entries.forEach { p ->
                val addr = p.getOrNull(1) ?: ""
                val port = p.getOrNull(2) ?: ""
                // Entries without a port are skipped
                if (!port.isBlank()) {
                    val name = wellKnownPorts[port]
                    colored.add(
                        Pair(
                            if (name != null) "$addr $port \u00b7 $name" else "$addr $port",
                            StatusTheme.lowColor.copy(alpha = 0.85f),
                        )
                    )
                }
            }
            ShowKeyValueGroups(colored)
        }
        "ROUTE" -> Column(
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The fields after the kind are joined back with `|`, so [ROUTE, a, b] shows as `a|b`,
            // the route text as it came.
            entries.forEach { p ->
                Text(
                    text = p.drop(1).joinToString("|"),
                    color = StatusTheme.normalColor,
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        "PROC" -> Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Show the service name for well-known ports
            entries.forEach { p ->
                val port2 = p.getOrNull(2) ?: ""
                // Fields are [PROC, ?, port, command]; index 1 is not read.
                val cmd = p.getOrNull(3) ?: ""
                // The label gets the service name only when the port is a key of the map.
                val name = wellKnownPorts[port2]
                ShowLabelValue(if (name != null) "$port2 \u00b7 $name" else port2, cmd)
            }
        }
        else -> Column(
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Unknown kinds are shown raw, kind included, joined with spaces.
            entries.forEach { p ->
                Text(
                    text = p.joinToString(" "),
                    color = StatusTheme.warningColor,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

@Composable
fun ShowKeyValueGroups(lines: ArrayList<Pair<String, Color>>) {
    // An empty list, such as a PORT section where every entry lacked a port, draws nothing.
    if (lines.isEmpty()) return
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Two chips per row; a lone chip is padded with a spacer
        lines.chunked(2).forEach { pair ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each chip takes weight 1, so two chips split the row evenly. Long text is cut to
                // one line with an ellipsis.
                pair.forEach { line ->
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(6.dp))
                            .background(line.second.copy(alpha = 0.1f))
                            .border(1.dp, line.second.copy(alpha = 0.3f), RoundedCornerShape(6.dp))
                            .padding(horizontal = 8.dp, vertical = 5.dp)
                    ) {
                        Text(
                            text = line.first,
                            color = line.second,
                            fontWeight = FontWeight.Medium,
                            fontFamily = FontFamily.Monospace,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                // For three lines the rows are [a, b] and [c]. The spacer takes the second weight
                // slot, so c stays half width instead of filling the row.
                if (pair.size == 1) Spacer(modifier = Modifier.weight(1f))
            }
        }
    }
}

@Composable
fun ShowCheckItem(label: String, ok: Boolean, detail: String) {
    // One colour serves both the mark and the detail text, so they always agree with the ok flag.
    val color = if (ok) StatusTheme.lowColor else StatusTheme.criticalColor
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = if (ok) "\u2713" else "\u2717", color = color, fontWeight = FontWeight.Bold)
        // The label takes the leftover width, so the mark and detail keep their natural size and
        // only the label is shortened first.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = StatusTheme.normalColor,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            text = detail,
            color = color,
            fontFamily = FontFamily.Monospace,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

@Composable
fun ShowLabelValue(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The label is weighted and the value is not, so the value keeps its width and the label
        // gives way.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = StatusTheme.warningColor,
            fontFamily = FontFamily.Monospace,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
        )
        Text(
            text = value,
            color = StatusTheme.normalColor,
            fontFamily = FontFamily.Monospace,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/** A [Section]'s entries as ShowNetSections stores them: each one the fields of a `NET|` line. */
@JvmName("ShowSectionEntries")
@Composable
fun ShowSection(entries: ArrayList<Any?>) {
    // The cast checks only that each element is a List; String elements are not checked there. An
    // element that is not a List fails inside this mapping.
    @Suppress("UNCHECKED_CAST")
    val lines: ArrayList<List<String>> = entries.mapTo(ArrayList(entries.size)) { it as List<String> }
    // This calls the typed overload. The JvmName above keeps the two overloads, which share the
    // same erased parameter type, from clashing on the JVM.
    ShowSection(lines)
}
