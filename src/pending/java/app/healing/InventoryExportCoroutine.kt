package app.healing

import android.content.Context
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/** Выгрузка инцидентов в CSV с последующей отправкой файла. */
class InventoryExportCoroutine(
    val items: List<*>,
    val controller: c0.q_2,
    val context: Context,
    val exporting: S.c0_2,
    val progress: S.c0_2,
    val statusText: S.c0_2,
    val firstOption: S.c0_2,
    val secondOption: S.c0_2,
    val thirdOption: S.c0_2,
    val fourthOption: S.c0_2,
    val fifthOption: S.c0_2,
    completion: Continuation<*>?,
) : w2.i_2(2, completion) {

    /**
     * label 0 means the export has not started. label 1 means it is resuming after buildExport.
     * Any other value throws.
     */
    var label: Int = 0

    /**
     * A fresh instance carries all captured state, so each run keeps its own label.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<*> {
        val fourth = fourthOption
        val fifth = this.fifthOption
        return InventoryExportCoroutine(
            items, controller, context, exporting, progress, statusText,
            firstOption, secondOption, thirdOption, fourth, fifth, completion,
        )
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return (create(p1 as N2.B_2, p2 as Continuation<*>) as InventoryExportCoroutine).invokeSuspend(Unit)
    }

    override fun invokeSuspend(p1: Any?): Any? {
        val suspended: Any = COROUTINE_SUSPENDED
        var result: Any? = p1
        val exporting = this.exporting
        if (label != 0) {
            if (label != 1) {
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
            U0.q_2.K(result)
        } else {
            U0.q_2.K(result)
            IncidentsUi.setExporting(exporting, true)
            val progress = this.progress
            IncidentsUi.setProgress(0.0f, progress)
            val statusText = this.statusText
            statusText.value = "Подготавливаем inventory..."
            // The option values are read once here. Changes made after the export starts do not
            // affect it, and a non-Boolean value throws.
            val firstChecked = firstOption.value as Boolean
            val secondChecked = secondOption.value as Boolean
            val thirdChecked = thirdOption.value as Boolean
            val fourthChecked = fourthOption.value as Boolean
            val fifthChecked = fifthOption.value as Boolean
            val source = controller.i().c
            val onProgress = ProgressCallback(progress, statusText, 2)
            // label is set before the call, so a suspended buildExport resumes straight into
            // writing and sharing the file.
            label = 1
            result = IncidentsUi.buildExport(
                items, firstChecked, secondChecked, thirdChecked, fourthChecked,
                fifthChecked, source, onProgress, this,
            )
            // A non-suspended result falls through at once to the same file steps.
            if (result == suspended) return suspended
        }
        val export = (result as ExportResult)
        val fileName = export.fileName
        val content = export.content
        val context = this.context
        val uri = IncidentsUi.writeExportFile(context, fileName, content)
        IncidentsUi.shareFile(context, uri, export.fileName, "text/csv")
        IncidentsUi.setExporting(exporting, false)
        return Unit
    }
}
