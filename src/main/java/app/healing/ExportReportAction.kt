/*
 * Builds a plain-text report from the server and report state plus the bridge base URL, writes it
 * to a share file and opens sharing for it. The outcome goes to status, which ends as a ready
 * message or an error text.
 */
package app.healing

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class ExportReportAction(
    val serverState: ServerState,
    val reportState: ReportState,
    val context: Context,
    val status: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(
        scope: CoroutineScope
    ) {
        var report =
            exportReport(
                serverState,
                reportState,
                HealingBridge.baseUrl,
            )
        // Only the file write and share are caught, so a failure in exportReport above reaches the
        // caller and leaves status unchanged.
        runCatching {
            shareFile(
                context,
                writeShareFile(
                    context,
                    report.fileName,
                    report.content,
                ),
                report.fileName,
                "text/plain",
                report.content,
            )
        }.onSuccess {
            status.value = "Отчёт готов к отправке."
        }.onFailure { error ->
            status.value = "Ошибка: ${error.message ?: "не удалось"}"
        }
    }
}
