/*
 * Runs an inventory CSV export as a resumable coroutine body. It marks the export as running,
 * resets progress and status, reads five option flags and a copy of nodes, and builds the export
 * with buildExport. It then writes the result to a share file and passes it to shareFile as
 * text/csv. The MutableState fields are shared with the UI that shows progress and the exporting
 * flag. invoke makes a fresh instance for each run, and label tells whether the body is starting
 * (0) or resuming after buildExport (1).
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.healing

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Выгрузка inventory в CSV с последующей отправкой файла. */
internal class InventoryExportCoroutine(
    val items: List<*>,
    val nodes: SnapshotStateList<Any?>,
    val androidContext: Context,
    val exporting: MutableState<Boolean>,
    val progress: MutableState<Float>,
    val statusText: MutableState<String>,
    val firstOption: MutableState<Boolean>,
    val secondOption: MutableState<Boolean>,
    val thirdOption: MutableState<Boolean>,
    val fourthOption: MutableState<Boolean>,
    val fifthOption: MutableState<Boolean>,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {

    var label: Int = 0

    /**
     * create copies every captured field into a new instance bound to the given completion, so
     * each run has its own label, starting at 0.
     */
    @Suppress("UNCHECKED_CAST")
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val fourth = fourthOption
        val fifth = this.fifthOption
        return InventoryExportCoroutine(
            items, nodes, androidContext, exporting, progress, statusText,
            firstOption, secondOption, thirdOption, fourth, fifth, completion as Continuation<Any?>,
        )
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return (create(p1 as CoroutineScope, p2 as Continuation<*>) as InventoryExportCoroutine).invokeSuspend(Result.success(Unit))
    }

    override fun invokeSuspend(p1: Result<Any?>): Any? {
        val suspended: Any = COROUTINE_SUSPENDED
        var result: Any? = p1
        val exporting = this.exporting
        // Any label other than 0 or 1 means resume came before a start, and it is rejected. When
        // resuming with label 1, getOrThrow yields the export or rethrows the build failure.
        if (label != 0) {
            if (label != 1) {
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
            result = p1.getOrThrow()
        } else {
            p1.getOrThrow()
            exporting.value = true
            // A failed or cancelled export clears the flag too, so the card's buttons come back.
            this.context[Job]?.invokeOnCompletion { exporting.value = false }
            val progress = this.progress
            progress.value = 0.0f
            val statusText = this.statusText
            statusText.value = "Подготавливаем inventory..."
            val firstChecked = firstOption.value as Boolean
            val secondChecked = secondOption.value as Boolean
            val thirdChecked = thirdOption.value as Boolean
            val fourthChecked = fourthOption.value as Boolean
            val fifthChecked = fifthOption.value as Boolean
            // toList copies the node list, so nodes added or removed while the export runs do not
            // change this export.
            val source = nodes.toList()
            val onProgress = ProgressCallback(progress, statusText, 2)
            // label is set before the call, as for a suspending call; buildExport returns the
            // export at once, so the run goes straight on to writing and sharing the file.
            label = 1
            result = buildExport(
                items, firstChecked, secondChecked, thirdChecked, fourthChecked,
                fifthChecked, source, onProgress,
            )
            // If buildExport does suspend, the body returns here and is entered again with label
            // 1, which skips the setup above.
            if (result == suspended) return suspended
        }
        val export = result as PendingReportExport
        val fileName = export.fileName
        val content = export.content
        val context = this.androidContext
        val uri = writeShareFile(context, fileName, content)
        shareFile(context, uri, fileName, "text/csv")
        // On success the flag is cleared here as well as by the completion handler.
        exporting.value = false
        return Unit
    }
}
