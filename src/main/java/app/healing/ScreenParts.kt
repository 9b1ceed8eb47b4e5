package app.healing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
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
fun ScreenColumn(padding: PaddingValues, title: String, onBack: (() -> Unit)?, content: LazyListScope.() -> Unit) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Row(modifier = Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    title,
                    modifier = Modifier.weight(1f),
                    color = StatusTheme.normalColor,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge,
                )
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
    0 -> StatusTheme.criticalColor
    1 -> StatusTheme.highColor
    else -> StatusTheme.lowColor
}
