/*
 * Builds the plain-text report and packet exports of a server and moves them out of the app,
 * either to the clipboard or through a cache file that FileProvider exposes to a send chooser. The
 * builders only assemble lines and return a PendingReportExport holding a file name and the joined
 * text. Writing and sharing are separate steps. The two callable classes bind a screen's state so
 * that a button can copy the text or launch the share.
 */
package app.healing

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** What a packet says it was made by. */
object PacketDefaults {
    const val source = "android"
}

/** Copies the report's text to the clipboard (the report's "Копировать"). */
class ContextActionLambda(
    private val context: Context,
    private val server: ServerState,
    private val text: String,
    private val status: MutableState<String?>,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        // The clip label names the server, so the clipboard shows which report it holds.
        context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("Отчёт · ${server.name}", text))
        status.value = "Отчёт скопирован в буфер обмена."
    }
}

/** Shares the report on the screen's scope (the report's "Поделиться"). */
class ScopedActionLambda(
    private val scope: CoroutineScope,
    private val server: ServerState,
    private val report: ReportState,
    private val context: Context,
    private val status: MutableState<String?>,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        // Launched on the caller's scope, so the share job is cancelled together with that scope.
        scope.launch { ExportReportAction(server, report, context, status).invoke(this) }
    }
}

/** Writes [content] to a file of the app's share folder and returns the Uri other apps may read. */
fun writeShareFile(context: Context, fileName: String, content: String): Uri {
    // mkdirs creates the shared folder on first use; a file with the same name is overwritten, so
    // repeated exports of one server reuse one path.
    val file = File(File(context.cacheDir, "shared").apply { mkdirs() }, fileName)
    file.writeText(content, Charsets.UTF_8)
    // The authority is the package name plus ".files"; getUriForFile throws if no FileProvider is
    // declared with that authority.
    return FileProvider.getUriForFile(context, context.packageName + ".files", file)
}

/** Offers a file to other apps (ACTION_SEND through the chooser); [text], when given, travels as the message body too. */
fun shareFile(context: Context, uri: Uri, fileName: String, mimeType: String, text: String? = null) {
    // The read-Uri grant lets the receiving app open the content Uri without any storage
    // permission of its own.
    val send = Intent(Intent.ACTION_SEND).setType(mimeType)
        .putExtra(Intent.EXTRA_STREAM, uri)
        .putExtra(Intent.EXTRA_SUBJECT, fileName)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    if (text != null) send.putExtra(Intent.EXTRA_TEXT, text)
    // createChooser always shows the app picker, titled with the file name, instead of opening a
    // default app.
    context.startActivity(Intent.createChooser(send, fileName))
}

/** The server's report as text: verdict, guidance, recommendations, incidents and the timeline. */
fun exportReport(server: ServerState, report: ReportState, baseUrl: String): PendingReportExport {
    val verdict = reportVerdict(server)
    val lines = ArrayList<String>()
    lines += "Отчёт · ${server.name} (${server.group.ifBlank { "без группы" }}, ${server.address})"
    // A blank report health falls back to the server's own health string.
    lines += "Состояние: ${report.health.ifBlank { server.health }} · сформирован ${formatTimestamp(report.generatedAt)} · мост $baseUrl"
    lines += "${verdict.headline}. Открыто ${verdict.openCount}, исправлено ${verdict.fixedCount}, всего ${verdict.totalCount}."
    if (report.serverGuidance.summary.isNotBlank()) lines += "Сводка: ${report.serverGuidance.summary}"
    report.recommendations.forEach { lines += "• $it" }
    lines += ""
    lines += "Инциденты:"
    server.incidents.forEach { lines += "- ${it.severity.uppercase()} ${it.problemClass} · ${statusText(it)} · ${it.summary}" }
    lines += ""
    lines += "События:"
    report.timeline.forEach { lines += "- ${describeEntry(it, server.incidents)}" }
    // Lines are joined with "\n" and no trailing newline; the file name uses the server name
    // exactly as it is.
    return PendingReportExport("report-${server.name}.txt", lines.joinToString("\n"))
}

/** One incident with its server, evidence, advice and what the agent did about it. */
fun buildIncidentPacket(server: ServerState, incident: IncidentState, source: String): PendingReportExport {
    val lines = ArrayList<String>()
    lines += "Пакет инцидента ${incident.incidentId} · ${server.name} (${server.address}, ${server.distro})"
    lines += "Класс: ${incident.problemClass} · важность ${incident.severity} · ${statusText(incident)}"
    // trimEnd drops the space left by a blank serviceVersion, so "Сервис: — " becomes "Сервис: —".
    lines += "Сервис: ${incident.serviceName.ifBlank { "—" }} ${incident.serviceVersion}".trimEnd()
    lines += "Замечен: ${incidentLabel(incident)}"
    lines += "Что случилось: ${incident.summary}"
    lines += "Рекомендация: ${incident.recommendation}"
    (incident.evidence + incident.portAdvice + incident.credentialHint).forEach { lines += "• $it" }
    incident.auditTrail.forEach { lines += "${it.stage}: ${it.message}" }
    describeLastAction(incident)?.let { lines += "Последнее действие: $it" }
    lines += "Источник: $source"
    return PendingReportExport("incident-${incident.incidentId}.txt", lines.joinToString("\n"))
}

/** What remediation did on the server: each incident's last action and check, then the agent's actions. */
fun buildResultPacket(server: ServerState, report: ReportState, incidents: List<IncidentState>, baseUrl: String): PendingReportExport {
    val lines = ArrayList<String>()
    lines += "Пакет результата · ${server.name} · мост $baseUrl"
    incidents.forEach { incident ->
        val action = incident.lastAction
        // Each incident becomes one line: its status, then the playbook part only when a playbook
        // id is set, then the check part only when a verify status exists; trimEnd removes the
        // space left by a blank error message.
        lines += "- ${incident.problemClass}: ${statusText(incident)}" +
            (if (action.playbookId.isNotBlank()) " · ${action.playbookId} ${action.status} ${action.errorMessage}".trimEnd() else "") +
            (if (incident.lastVerifyStatus.isNotBlank()) " · проверка ${incident.lastVerifyStatus}" else "")
    }
    // Only timeline entries with no incident id are listed here, since the per-incident actions
    // are already on the lines above.
    report.timeline.filter { it.incidentId.isBlank() }.forEach { lines += "- ${describeEntry(it, incidents)}" }
    return PendingReportExport("result-${server.name}.txt", lines.joinToString("\n"))
}
