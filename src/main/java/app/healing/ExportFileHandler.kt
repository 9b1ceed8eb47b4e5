/*
 * One function object with two behaviours, chosen by the constructor used. The Context constructor
 * writes a pending report to a content Uri and then clears the pending state. The LifecycleOwner
 * constructor builds a DisposableEffect body that records the time of every resume. The shared
 * pendingExport and target fields hold different types in each mode, and the casts in invoke rely
 * on kind matching the constructor that set it.
 */
package app.healing

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.io.BufferedWriter
import java.io.OutputStreamWriter

/**
 * kind 0 means the export-writing mode; any other kind falls into the lifecycle branch.
 */
class ExportFileHandler private constructor(private val kind: Int, private val pendingExport: MutableState<*>, private val target: Any) : (Any?) -> Any? {
    constructor(pendingExport: MutableState<PendingReportExport?>, context: Context) : this(0, pendingExport, context)

    constructor(owner: LifecycleOwner, refreshedAt: MutableState<Long>) : this(1, refreshedAt, owner)

    /**
     * In mode 0 the argument must be a Uri or null. In the lifecycle mode it must be a
     * DisposableEffectScope.
     */
    override fun invoke(arg: Any?): Any? {
        when (this.kind) {
            0 -> {
                val context = this.target as Context
                val uri = arg as Uri?
                @Suppress("UNCHECKED_CAST")
                val exportState = pendingExport as MutableState<PendingReportExport?>
                val pendingReportExport = exportState.value
                // If nothing is pending, the call does nothing and leaves the state as it is.
                if (pendingReportExport != null) {
                    // A null uri skips the write but still clears the pending export below.
                    if (uri != null) {
                        // Write failures are ignored; the pending export is cleared either way.
                        runCatching {
                            val openOutputStream = context.contentResolver.openOutputStream(uri)
                            if (openOutputStream != null) {
                                // The content is written as UTF-8 through an 8192-char buffer, and
                                // use closes both the writer and the underlying output stream.
                                BufferedWriter(OutputStreamWriter(openOutputStream, Charsets.UTF_8), 8192).use { bufferedWriter ->
                                    bufferedWriter.write(pendingReportExport.content)
                                }
                            }
                        }
                    }
                    // The state is cleared after the write, after a failed write and after a null
                    // uri, so a pending export is attempted at most once.
                    exportState.value = null
                }
                return Unit
            }
            else -> {
                val owner = this.target as LifecycleOwner
                @Suppress("UNCHECKED_CAST")
                val refreshedAt = pendingExport as MutableState<Long>
                val lifecycleEventObserver = LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_RESUME) {
                        // Stores wall-clock milliseconds, so each ON_RESUME produces a new value
                        // and observers of refreshedAt recompose.
                        refreshedAt.value = System.currentTimeMillis()
                    }
                }
                owner.lifecycle.addObserver(lifecycleEventObserver)
                // The onDispose result removes the observer when the effect leaves composition or
                // its keys change, so observers don't pile up on the lifecycle.
                return (arg as DisposableEffectScope).onDispose { owner.lifecycle.removeObserver(lifecycleEventObserver) }
            }
        }
    }
}
