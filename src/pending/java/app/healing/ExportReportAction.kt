package app.healing

import android.content.Context

class ExportReportAction(
    val serverState: ServerState,
    val reportState: ReportState,
    val context: Context,
    val status: S.c0_2<String?>
) : suspend (N2.B_2) -> Unit {
    override suspend fun invoke(
        scope: N2.B_2
    ) {
        var report =
            exportReport(
                serverState,
                reportState,
                HealingBridge.baseUrl,
            )
        // A failure in exportReport is thrown before this point and escapes; only file creation
        // and sharing errors reach status.
        runCatching {
            shareFile(
                context,
                fileUri(
                    context,
                    report.fileName,
                    report.content,
                ),
                report.fileName,
                "text/plain",
            )
        }.onSuccess {
            status.value = "Отчёт готов к отправке."
        }.onFailure { error ->
            status.value = "Ошибка: ${error.message ?: "не удалось"}"
        }
    }
}
