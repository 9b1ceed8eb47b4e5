/*
 * Lets the user re-enter a bridge URL and token, or retry the last connection. The fields are
 * local state, and the connect button hands their trimmed values to onConnect.
 */
package app.healing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Re-pairing: why the bridge is out of reach (if known), a fresh URL and token, and a retry. */
@Composable
fun ConnectionPanel(padding: PaddingValues, retry: () -> Unit, onConnect: (String, String) -> Unit, message: String? = null) {
    // Seeded once from HealingBridge.baseUrl; later changes to it do not overwrite what the user
    // typed.
    var url by remember { mutableStateOf(HealingBridge.baseUrl) }
    // The token always starts empty and is never prefilled.
    var token by remember { mutableStateOf("") }
    ScreenColumn(padding, "Подключение", null) {
        // The failure message, when given, is the first list item and is shown in the critical
        // color.
        if (message != null) item { PlainText(message, StatusTheme.criticalColor) }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(url, { url = it }, Modifier.fillMaxWidth(), label = { Text("URL") }, singleLine = true, colors = StatusTheme.textFieldColors())
                OutlinedTextField(token, { token = it }, Modifier.fillMaxWidth(), label = { Text("Token") }, singleLine = true, colors = StatusTheme.textFieldColors())
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Enabled only when both fields contain non-whitespace text. Surrounding
                    // spaces are trimmed before the values reach onConnect.
                    Button(
                        onClick = { onConnect(url.trim(), token.trim()) },
                        enabled = url.isNotBlank() && token.isNotBlank(),
                        colors = ButtonDefaults.buttonColors(containerColor = StatusTheme.lowColor, contentColor = Color.Black),
                    ) { Text("Подключиться") }
                    // Retry leaves both fields untouched and only calls the retry callback.
                    TextButton(onClick = retry) { Text("Повторить", color = StatusTheme.lowColor) }
                }
            }
        }
    }
}
