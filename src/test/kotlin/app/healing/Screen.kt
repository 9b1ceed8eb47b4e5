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
import org.robolectric.Shadows.shadowOf

/** Stores a paired bridge as the setup screen would: its URL and the token. */
fun pairWith(bridge: stubs.StandInBridge, token: String = bridge.adminToken) {
    val context = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>()
    SecureTokenStore.save(context, token)
    context.getSharedPreferences("healing_bridge_prefs", android.content.Context.MODE_PRIVATE).edit()
        .putString("bridge_url", bridge.url).putString("bridge_remote_url", bridge.url).putString("bridge_local_url", "").commit()
}

/** Process-wide state the app keeps outlives a Robolectric test; each test starts clean. */
fun resetAppState() {
    stubs.FakeAndroidKeyStore.install()
    SecureTokenStore.cachedPrefs = null
    HealingBridge.setApiToken("")
    HealingBridge.setBaseUrls("")
    AuthRejectedFlow.mutableAuthRejected.value = false
    // No biometrics unless a test says so: the app then opens unlocked.
    val context = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>()
    org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowBiometricManager>(
        context.getSystemService(android.hardware.biometrics.BiometricManager::class.java)
    ).setCanAuthenticate(false)
}

/** Reads and drives the Compose screen of a Robolectric activity through its semantics tree. */
class Screen(private val activity: Activity) {
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        // Compose lays out new content when it draws, which Robolectric never does: lay it out here.
        roots().forEach { it.measureAndLayoutForTest() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lets background work finish, idling the main looper, until [condition] holds or 10 s pass. */
    fun waitFor(what: String, condition: Screen.() -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what; screen: ${texts()}" }
            Thread.sleep(50)
        }
    }

    fun waitForText(text: String) = waitFor("'$text'") { has(text) }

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
