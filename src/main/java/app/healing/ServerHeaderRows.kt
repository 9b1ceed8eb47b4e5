/*
 * Draws one part of an incident's header, chosen by kind. It shows either status labels coloured
 * through StatusTheme or the incident panel inside an untitled section.
 */
package app.healing

import androidx.compose.runtime.Composable
import java.util.Locale

// kind 0: status labels row, 1: incident panel, otherwise: incident panel with internal actions
@Composable
fun ServerHeaderRows(server: IncidentState, kind: Int) {
    when (kind) {
        0 -> {
            // Locale.ROOT keeps the uppercased text the same whatever the device language is.
            StatusLabel(server.status.uppercase(Locale.ROOT), StatusTheme.colorForStatus(server.status))
            StatusLabel(server.severity.uppercase(Locale.ROOT), StatusTheme.colorForPriority(server.severity))
            // A blank or whitespace-only backend shows no third label.
            if (server.authBackend.isNotBlank()) {
                StatusLabel(server.authBackend.uppercase(Locale.ROOT), StatusTheme.neutralColor)
            }
        }
        1 -> {
            Section(title = null) {
                IncidentPanel(incident = server)
            }
        }
        else -> {
            // Any kind other than 0 or 1, negative values included, ends up here.
            Section(title = null) {
                IncidentPanel(incident = server, showInternalActions = true)
            }
        }
    }
}
