/*
 * Builds lambdas for screens: a PreviewView factory for the scanner, a camera release helper,
 * LazyList content for health details and for a server's processes, and an action-start callback.
 * cameraPreviewFactory returns its view at once, and CameraBindTask runs later on the main
 * executor, once the camera provider future completes. releaseCamera also waits for that future
 * before it unbinds.
 */
package app.healing

import android.content.Context
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.ExecutorService

internal fun cameraPreviewFactory(
    cameraExecutor: ExecutorService,
    lifecycleOwner: LifecycleOwner,
    scanHandled: MutableState<Boolean>,
    onScanned: (String, String) -> Unit
): (Context) -> PreviewView = { ctx ->
    val view = PreviewView(ctx)
    view.scaleType = PreviewView.ScaleType.FILL_CENTER
    val providerFuture = ProcessCameraProvider.getInstance(ctx)
    // Binds the camera on the main thread once the provider is ready
    providerFuture.addListener(
        CameraBindTask(providerFuture, cameraExecutor, lifecycleOwner, view, scanHandled, ctx, onScanned),
        ContextCompat.getMainExecutor(ctx)
    )
    view
}

/**
 * Unbinds the scanner's preview and analysis from the process camera provider once it is ready, so
 * a closed scanner does not keep the camera running for the activity's lifecycle.
 */
internal fun releaseCamera(context: Context) {
    val providerFuture = ProcessCameraProvider.getInstance(context)
    // runCatching swallows any failure from get() or unbindAll, so release never throws; unbindAll
    // drops every use case bound to the process provider, not only the scanner's.
    providerFuture.addListener({ runCatching { providerFuture.get().unbindAll() } }, ContextCompat.getMainExecutor(context))
}

/**
 * Section titles are the LazyList keys, so they must be unique within detail.sections, or Compose
 * rejects the list.
 */
internal fun healthDetailContent(
    detail: HealthItem,
    server: ServerState,
    title: String,
    onBack: () -> Unit
): LazyListScope.() -> Unit = {
    item { DetailHeader(server, title, onBack) }
    item { HealthOverview(detail) }
    if (detail.sections.isEmpty()) {
        // The hint is added after the overview; the empty items call that follows adds no rows.
        item { EmptySectionsHint() }
    }
    items(detail.sections, key = { it.title }) { section ->
        HealthSectionCard(section)
    }
}

/**
 * Each pid is a row key, so the process list must not repeat a pid.
 */
internal fun serverProcessesContent(
    server: ServerState,
    processes: List<ProcessInfo>,
    onBack: () -> Unit,
    onProcessAction: (String, String) -> Unit
): LazyListScope.() -> Unit = {
    item { ServerHeader(server, onBack) }
    item { ServerActionsCard(server, onProcessAction) }
    if (server.summary.agent.message.isNotBlank()) {
        item { AgentNoteCard(server) }
    }
    // The healing agent itself is not listed among the processes
    val visibleProcesses = processes.filter { it.name != "healing-agent" }
    items(visibleProcesses, key = { it.pid }) { process ->
        ProcessRow(process, onProcessAction)
    }
}

/**
 * Only sets UI state for the tapped action and clears any earlier error; it starts no work itself.
 */
internal fun startActionCallback(
    runningActionId: MutableState<String?>,
    isRunning: MutableState<Boolean>,
    statusText: MutableState<String?>,
    error: MutableState<String?>
): (String) -> Unit = { actionId ->
    runningActionId.value = actionId
    isRunning.value = true
    statusText.value = "Выполняется..."
    error.value = null
}
