/*
 * Builds the result packet from the server, its incidents and the bridge base URL, writes it to a
 * share file and offers it for sharing. It then stores a success or failure message in status.
 */
package app.healing

import android.content.Context
import androidx.compose.runtime.MutableState

/** Assemble, export and share the result packet, then report success/failure. */
internal class PacketShareJob(
    private val server: ServerState,
    private val report: ReportState,
    private val context: Context,
    private val status: MutableState<String?>,
) {
    suspend fun run() {
        val incidents = server.incidents
        val baseUrl = HealingBridge.baseUrl
        val packet = buildResultPacket(server, report, incidents, baseUrl)
        // Only writing and sharing sit inside runCatching. A failure there becomes a message with
        // the exception text, or a generic word when the text is null. Failures from building the
        // packet still propagate to the caller.
        status.value = runCatching {
            val uri = writeShareFile(context, packet.fileName, packet.content)
            shareFile(context, uri, packet.fileName, "text/plain")
            "Пакет результата готов: можно отправить или сохранить."
        }.getOrElse { error ->
            "Не удалось собрать пакет результата: ${error.message ?: "ошибка"}"
        }
    }
}
