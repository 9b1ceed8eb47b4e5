/*
 * Renders one of five content blocks for incident screens, chosen by an integer kind and fed a
 * single untyped payload. Callers build an IncidentSectionLambda and pass it wherever a composable
 * slot is expected, and invoke casts the payload and draws the matching block. The log block
 * lowercases each line to pick a colour group, then splits a timestamp-like first token off the
 * trimmed line and draws both in a rounded box. The analysis block merges summary, risk and
 * recommendation into one text.
 */
package app.healing

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.net.URL
import java.util.ArrayList
import java.util.Locale

/**
 * Picks one content block per kind: 0 is the fix confirmation counted from an ArrayList, 1 a
 * bullet list, 2 the QR address warning, 3 a LogSection, and anything else the analysis block of an
 * AnalysisState. payload must have the type its kind casts to, or invoke throws ClassCastException.
 */
class IncidentSectionLambda(@JvmField val kind: Int, @JvmField val payload: Any?) : @Composable () -> Unit {
    @Suppress("UNCHECKED_CAST")
    @Composable
    override fun invoke() = when (kind) {
        0 -> {
            run {
                // The count is the size of the payload list, so a list of 3 items gives a sentence
                // about 3 incidents.
                Text(
                    "Агент выполнит предложенный фикс по ${(payload as ArrayList<*>).size} инцидентам. Действие рискованное, отменить нельзя.",
                )
            }
            Unit
        }
        1 -> {
            run {
                AppHelpers.BulletSection("Что сделать", payload as List<*>)
            }
            Unit
        }
        2 -> {
            run {
                // The address is normalized before parsing, and this normalized form, not the raw
                // payload, is what appears if parsing fails.
                val normalized = normalizeBaseUrl(payload as String)
                // Shows only scheme, host and a non-default port; falls back to the whole address.
                val cleanHost = runCatching {
                    val url = URL(normalized)
                    val port = if (url.port > 0 && url.port != url.defaultPort) ":" + url.port else ""
                    url.protocol + "://" + url.host + port
                }.getOrDefault(normalized)
                Text(
                    "Адрес из QR-кода: ${cleanHost}\nПодключайтесь, только если это ваш адрес WarpFleet.",
                    color = StatusTheme.mediumColor,
                )
            }
            Unit
        }
        3 -> {
            run {
                // gap sets both the column spacing and the horizontal padding of each line box, so
                // the two change together.
                val gap = 12f
                val log = payload as LogSection
                Column(verticalArrangement = Arrangement.spacedBy(gap.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                val title = log.title
                Text(title, Modifier.weight(1f), StatusTheme.infoColor, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                val status = log.status
                // The badge takes the low colour only when status contains lowercase "active"; the
                // substring check is case-sensitive, so "Active" gets the high colour.
                AppHelpers.StatusBadge(status, if (status.contains("active")) StatusTheme.lowColor else StatusTheme.highColor)
                }
                val muted = StatusTheme.mediumColor
                val bodyStyle = MaterialTheme.typography.bodySmall
                val monospace = FontFamily.Monospace
                Text(log.subtitle, color = muted, fontFamily = monospace, style = bodyStyle)
                val lines = log.lines
                // An empty list shows this placeholder, and the loop below then draws nothing.
                if (lines.isEmpty()) {
                    Text("Нет строк в этой секции.", color = muted.copy(alpha = 0.6f), style = bodyStyle)
                }
                for (line in lines as List<String>) {
                    // Lowercasing makes the keyword checks ignore case, and the error group is
                    // tested first, so "warn: build failed" is coloured as an error.
                    val normalized = line.lowercase(Locale.getDefault())
                    // Colours each line by the first keyword group it mentions.
                    val tone = when {
                        normalized.contains("error") || normalized.contains("failed") || normalized.contains("panic") || normalized.contains("critical") -> StatusTheme.criticalColor.let { color -> LogLineStyle(color.copy(alpha = 0.12f), color, color.copy(alpha = 0.78f)) }
                        normalized.contains("warn") || normalized.contains("warning") || normalized.contains("timeout") || normalized.contains("blocked") -> StatusTheme.highColor.let { color -> LogLineStyle(color.copy(alpha = 0.12f), color, color.copy(alpha = 0.78f)) }
                        normalized.contains("active") || normalized.contains("started") || normalized.contains("healthy") || normalized.contains("completed") -> StatusTheme.lowColor.let { color -> LogLineStyle(color.copy(alpha = 0.1f), color, color.copy(alpha = 0.78f)) }
                        else -> StatusTheme.normalColor.let { color -> LogLineStyle(color.copy(alpha = 0.08f), color, StatusTheme.mediumColor.copy(alpha = 0.88f)) }
                    }
                    val parsed = line.trim()
                    // Splits off a leading token that looks like a timestamp.
                    val (timestamp, message) = when {
                        parsed.isBlank() -> "" to ""
                        else -> {
                            val separatorIndex = parsed.indexOf(' ')
                            // After trim a space cannot sit at index 0, so 1..40 means a first
                            // token of 1 to 40 characters; a line with no space gives -1 and stays
                            // whole.
                            if (separatorIndex in 1..40) {
                                val possibleTime = parsed.substring(0, separatorIndex)
                                // The token counts as a timestamp only with a digit plus a T, - or
                                // : character: "12:30:05 disk full" splits into "12:30:05" and
                                // "disk full", while "v2 started" stays whole.
                                if (possibleTime.any(Char::isDigit) && (possibleTime.contains("T") || possibleTime.contains("-") || possibleTime.contains(":"))) {
                                    possibleTime to parsed.substring(separatorIndex + 1).trim()
                                } else {
                                    "" to parsed
                                }
                            } else {
                                "" to parsed
                            }
                        }
                    }
                    val boxModifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                        .background(tone.background).padding(gap.dp, 10.dp)
                    Box(boxModifier) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    if (timestamp.isNotBlank()) {
                        Text(timestamp, color = tone.timestamp, fontFamily = monospace, style = MaterialTheme.typography.labelSmall)
                    }
                    // Because the line is trimmed, text always follows a split-off token, so
                    // message is blank only for a blank line, which is then drawn raw.
                    val shown = message.ifBlank { line }
                    Text(shown, color = tone.text, fontFamily = monospace, style = MaterialTheme.typography.bodySmall)
                    }
                    }
                }
                }
            }
            Unit
        }
        else -> {
            run {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                AppHelpers.SectionHeader("Анализ")
                val analysis = payload as AnalysisState
                // A blank summary becomes a placeholder sentence, which still leads the joined
                // text.
                var primary = analysis.summary.takeIf { it.isNotBlank() } ?: "Анализ пока не собран."
                val details = analysis.recommendation.takeIf { it.isNotBlank() }
                // Risk is shown only together with a recommendation: summary "Disk full", risk
                // "high" and recommendation "Free space" give "Disk full Риск: high. Free space".
                if (details != null) {
                    val risk = analysis.risk.takeIf { it.isNotBlank() }?.let { "Риск: $it." }.orEmpty()
                    // The filter drops an empty risk string, so no double space is left between
                    // summary and recommendation.
                    primary = listOf(primary, risk, details).filter(String::isNotBlank).joinToString(" ")
                }
                AppHelpers.LabeledBlock("ХРАНИЛИЩЕ", primary, Modifier.fillMaxWidth())
                }
            }
            Unit
        }
    }
}
