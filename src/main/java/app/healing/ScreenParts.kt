/*
 * Holds the shared Compose building blocks that the router's screens are made of: a scrolling
 * screen with a title row, label/value rows, headers, section titles and plain text, all coloured
 * from StatusTheme. Most functions are thin wrappers over SectionTitle, PlainText and InfoRow, so
 * a change to those three restyles every screen. ScreenColumn owns the LazyColumn and always puts
 * its title row first, and callers that scroll by index count on that.
 */
package app.healing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** A screen of the router: a title row with "Назад", then a scrolling list. */
@Composable
fun ScreenColumn(padding: PaddingValues, title: String, onBack: (() -> Unit)?, state: LazyListState = rememberLazyListState(), content: LazyListScope.() -> Unit) {
    // A caller that wants to scroll the list passes its own state, as renderServerPanel does to
    // jump to its services; otherwise a state is remembered here.
    LazyColumn(
        state = state,
        modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The title row is always item 0, so the items that content adds start at index 1.
        item {
            Row(modifier = Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                // Weight 1 gives the title all the width that is left, which pushes the back
                // button to the row's end.
                Text(
                    title,
                    modifier = Modifier.weight(1f),
                    color = StatusTheme.normalColor,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge,
                )
                // With a null onBack, the row holds only the title.
                if (onBack != null) TextButton(onClick = onBack) { Text("Назад", color = StatusTheme.lowColor) }
            }
        }
        content()
    }
}

/** A label and its value on one line; a blank value shows a dash. */
@Composable
fun InfoRow(label: String, value: String, valueColor: Color = StatusTheme.normalColor) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(label, color = StatusTheme.warningColor, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(0.4f))
        // The 0.4/0.6 weights split the width however long the texts are, and ifBlank also turns a
        // whitespace-only value into the dash.
        Text(value.ifBlank { "—" }, color = valueColor, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(0.6f))
    }
}

@Composable
fun SectionTitle(text: String) {
    Text(text, color = StatusTheme.lowColor, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge,
        modifier = Modifier.padding(top = 8.dp))
}

@Composable
fun PlainText(text: String, color: Color = StatusTheme.normalColor) {
    Column { Text(text, color = color, style = MaterialTheme.typography.bodyMedium) }
}

/** Health colours: critical/offline red, degraded/warning amber, the rest green. */
fun healthColor(health: String): Color = when (healthRank(health)) {
    // healthRank's 0 picks the critical colour and 1 the high colour; every other rank is shown in
    // the low colour.
    0 -> StatusTheme.criticalColor
    1 -> StatusTheme.highColor
    else -> StatusTheme.lowColor
}

/** Small blocks the incident, log and analysis sections share. */
object AppHelpers {
    @Composable
    fun BulletSection(title: String, items: List<*>) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            SectionTitle(title)
            // Each item is printed through its string form, so a list of any type can be shown.
            items.forEach { PlainText("• $it") }
        }
    }

    @Composable
    fun StatusBadge(text: String, color: Color) {
        Text(text, color = color, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
    }

    @Composable
    fun SectionHeader(text: String) = SectionTitle(text)

    @Composable
    fun LabeledBlock(label: String, text: String, modifier: Modifier) {
        Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(label, color = StatusTheme.warningColor, style = MaterialTheme.typography.labelSmall)
            Text(text, color = StatusTheme.normalColor, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** A lazy-list item drawn by a class of its own (ListItemRenderer). */
interface ComposableItem {
    /**
     * Called with the scope of the list item that hosts it, as in
     * ListItemRenderer.newsItem.get(this).
     */
    @Composable
    fun get(item: LazyItemScope)
}

/** A screen's header: title, a subtitle line and "Назад". */
@Composable
fun ScreenHeader(title: String, subtitle: String, onBack: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = StatusTheme.normalColor, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            Text(subtitle, color = StatusTheme.warningColor, style = MaterialTheme.typography.bodySmall)
        }
        // Unlike ScreenColumn's title row, this header always shows the back button.
        TextButton(onClick = onBack) { Text("Назад", color = StatusTheme.lowColor) }
    }
}

/** A title with a line of explanation under it. */
@Composable
fun SectionHeader(title: String, text: String, modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        SectionTitle(title)
        PlainText(text, StatusTheme.warningColor)
    }
}

/** A muted note, optionally in another colour. */
@Composable
fun InfoText(text: String, color: Color?) = PlainText(text, color ?: StatusTheme.warningColor)

/** A label and its value on one line, laid out by the caller's modifier. */
@Composable
fun InfoRow(label: String, value: String, modifier: Modifier) {
    // This uses the same 0.4/0.6 split as the other InfoRow, but the caller's modifier sets the
    // row's size and the value colour is fixed.
    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(label, color = StatusTheme.warningColor, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(0.4f))
        Text(value.ifBlank { "—" }, color = StatusTheme.normalColor, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(0.6f))
    }
}

/**
 * The one-argument SectionHeader is only SectionTitle, just like AppHelpers.SectionHeader.
 */
@Composable
fun SectionHeader(title: String) = SectionTitle(title)

/** Secondary text on cards. */
val MutedTextColor = StatusTheme.warningColor

/**
 * The same colour as MutedTextColor.
 */
val SecondaryTextColor = StatusTheme.warningColor
