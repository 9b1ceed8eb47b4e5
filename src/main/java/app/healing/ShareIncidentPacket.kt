/*
 * Runs as a coroutine body that builds an incident packet for a server and incident, writes it to
 * a file, shares that file as text/plain, and reports the outcome through message. create copies
 * the captured values into a fresh instance bound to the launching scope and continuation, and
 * invoke creates that instance and starts invokeSuspend. label records where a run resumes: 0
 * starts one, and 1 resumes with the built packet as the result.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.healing

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

internal class ShareIncidentPacket(
    @JvmField val server: ServerState,
    @JvmField val incident: IncidentState,
    @JvmField val appContext: Context,
    @JvmField val message: MutableState<String?>,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
    @JvmField var label = 0
    @JvmField var scope: Any? = null

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        @Suppress("UNCHECKED_CAST")
        ShareIncidentPacket(server, incident, appContext, message, completion as Continuation<Any?>).also { it.scope = value }

    override fun invoke(first: Any?, second: Any?): Any? =
        (create(first as CoroutineScope, second as Continuation<*>) as ShareIncidentPacket).invokeSuspend(Result.success(Unit))

    override fun invokeSuspend(result: Result<Any?>): Any? {
        var outcome: Any? = result
        val coroutineSuspended = COROUTINE_SUSPENDED
        when (label) {
            0 -> {
                result.getOrThrow()
                val currentScope = scope as CoroutineScope
                scope = currentScope
                // label is set before the call, as for a suspending call; buildIncidentPacket
                // returns the packet at once, so the run goes straight on to sharing it.
                label = 1
                outcome = buildIncidentPacket(server, incident, PacketDefaults.source)
                if (outcome === coroutineSuspended) return coroutineSuspended
            }
            1 -> {
                // Resuming with a failed result rethrows the failure here instead of sharing
                // anything.
                outcome = result.getOrThrow()
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        // Both branches meet here with the packet in outcome.
        val packet = outcome as PendingReportExport
        // Write and share failures are caught and turned into a message instead of leaving the
        // coroutine; a failure while building the packet happens before this block and is not
        // caught.
        kotlin.runCatching {
            shareFile(appContext, writeShareFile(appContext, packet.fileName, packet.content), packet.fileName, "text/plain")
            Unit
        }.also { share ->
            message.value = share.fold({ "Пакет инцидента готов — отправить, сохранить или скопировать." }, { error -> "Не удалось собрать пакет: ${error.message ?: "ошибка"}" })
        }
        return Unit
    }
}
