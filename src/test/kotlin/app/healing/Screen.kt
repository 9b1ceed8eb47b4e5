package app.healing

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.fennemex.android.PushService
import org.robolectric.Shadows.shadowOf

/** Process-wide state the app keeps outlives a Robolectric test; each test starts clean. */
fun resetAppState() {
    stubs.FakeAndroidKeyStore.install()
    SecureTokenStore.cachedPrefs = null
    HealingBridge.setApiToken("")
    HealingBridge.setBaseUrls("")
    AuthRejectedFlow.mutableAuthRejected.value = false
    PushService._connectionState.value = ConnectionState.DISCONNECTED
    // MainActivity schedules the alert worker, and WorkManager needs its test initializer here.
    WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
}

/** Reads and drives the Compose screen of a Robolectric activity through its semantics tree. */
class Screen(private val activity: Activity) {
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun roots(): List<RootForTest> {
        val found = mutableListOf<RootForTest>()
        fun walk(v: View) {
            if (v is RootForTest) found += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        // Dialogs live in windows of their own.
        val global = android.view.WindowManagerGlobal.getInstance()
        val views = (listOf(activity.window.decorView) + global.viewRootNames.mapNotNull { global.getRootView(it) }).distinct()
        views.forEach(::walk)
        return found
    }

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    fun nodes(): List<SemanticsNode> = roots().flatMap { it.semanticsOwner.unmergedRootSemanticsNode.all() }

    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    fun has(text: String): Boolean = texts().any { it.contains(text) }

    /** Clicks the nearest clickable node that holds or contains [text]. */
    fun click(text: String) {
        val target = nodes().firstOrNull { n ->
            n.config.getOrNull(SemanticsActions.OnClick) != null && (n.texts() + n.children.flatMap { it.all() }.flatMap { it.texts() }).any { it == text }
        } ?: error("nothing clickable says '$text' in ${texts()}")
        target.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    fun isEnabled(text: String): Boolean = nodes().first { n ->
        n.config.getOrNull(SemanticsActions.OnClick) != null && n.children.flatMap { it.all() }.flatMap { it.texts() }.contains(text)
    }.config.getOrNull(SemanticsProperties.Disabled) == null

    /** Types into the text field whose label is [label]. */
    fun type(label: String, value: String) {
        val field = nodes().first { n ->
            n.config.getOrNull(SemanticsActions.SetText) != null && (n.texts() + n.children.flatMap { it.all() }.flatMap { it.texts() }).contains(label)
        }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }
}
