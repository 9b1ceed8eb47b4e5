package app.healing

import android.content.Context

/**
 * Builds the incident packet, writes it to a share file, opens sharing and reports the outcome
 * through message.
 */
class ShareIncidentPacket(
    @JvmField val state: FleetState,
    @JvmField val settings: AppSettings,
    @JvmField val appContext: Context,
    @JvmField val message: S.c0_2,
    completion: u2.d_2?,
) : w2.i_2(2, completion), D2.e_2 {
    @JvmField var label = 0
    @JvmField var scope: Any? = null

    /**
     * Each run gets a fresh instance starting at label 0, carrying the given scope.
     */
    override fun create(obj: Any?, completion: u2.d_2): u2.d_2 =
        ShareIncidentPacket(state, settings, appContext, message, completion).also { it.scope = obj }

    override fun invoke(first: Any?, second: Any?): Any? =
        (create(first as N2.B_2, second as u2.d_2) as ShareIncidentPacket).invokeSuspend(Unit)

    override fun invokeSuspend(first: Any?): Any? {
        var outcome = first
        val coroutineSuspended = v2.a_2.COROUTINE_SUSPENDED
        when (label) {
            0 -> {
                U0.q_2.K(outcome)
                val currentScope = scope as N2.B_2
                scope = currentScope
                // label is set before the call so a suspended buildIncidentPacket resumes into
                // branch 1 with the packet as outcome.
                label = 1
                outcome = AppHelpers.buildIncidentPacket(state, settings, PacketDefaults.source, this)
                if (outcome === coroutineSuspended) return coroutineSuspended
            }
            1 -> {
                U0.q_2.K(outcome)
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        val packet = outcome as IncidentPacket
        // Only writing and sharing are caught. A failure in buildIncidentPacket propagates and
        // leaves message unchanged. Otherwise message gets exactly one value: the ready text, or
        // the error text with "ошибка" when the exception has no message.
        kotlin.runCatching {
            AppHelpers.shareFile(appContext, AppHelpers.writeShareFile(appContext, packet.fileName, packet.content), packet.fileName, "text/plain")
            Unit
        }.also { share ->
            message.setValue(share.fold({ "Пакет инцидента готов — отправить, сохранить или скопировать." }, { error -> "Не удалось собрать пакет: ${error.message ?: "ошибка"}" }))
        }
        return Unit
    }
}
