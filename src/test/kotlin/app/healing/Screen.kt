/*
 * Gives Robolectric tests a user's view of the app's Compose screens. launchApp builds
 * MainActivity. Screen finds every Compose root in the activity's window and in other windows,
 * reads texts from their unmerged semantics trees, and clicks or types by invoking semantics
 * actions. idle advances the main looper and forces layout, and waitFor repeats it until a
 * condition holds. resetAppState and pairWith prepare process-wide state before a test, and
 * closeApp ends every activity kept in openActivities afterwards. StandInBridgeRule ties these to
 * the bridge's start and shutdown.
 */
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

/**
 * Every activity launchApp builds is kept here so closeApp can end them all. closeApp then empties
 * the list, so nothing carries over to the next test.
 */
private val openActivities = mutableListOf<org.robolectric.android.controller.ActivityController<com.fennemex.android.MainActivity>>()

/** Starts the app as the launcher does and returns its screen. */
fun launchApp(intent: android.content.Intent? = null): Screen {
    // setup() drives the activity through create, start, resume and visible before the first idle.
    val controller = org.robolectric.Robolectric.buildActivity(com.fennemex.android.MainActivity::class.java, intent).setup()
    openActivities += controller
    return Screen(controller.get()).also { it.idle() }
}

/**
 * Ends what a test started: its activities, then every task they left on the main looper. Robolectric
 * drops queued tasks between tests, and Compose's main dispatcher stalls for good if one of its own
 * is dropped. Call it in @After.
 */
fun closeApp() {
    // runCatching keeps an activity the test already stopped or destroyed from leaving the others
    // open.
    openActivities.forEach { runCatching { it.pause().stop().destroy() } }
    openActivities.clear()
    // Requests still running in the background resume on the main looper when they end.
    repeat(10) {
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
    }
}

/** Stores a paired bridge as the setup screen would: its URL and the token. */
fun pairWith(bridge: stubs.StandInBridge, token: String = bridge.adminToken) {
    val context = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>()
    // The token defaults to the bridge's admin token, and a test may pass another.
    SecureTokenStore.save(context, token)
    // bridge_url and bridge_remote_url both point at the bridge, and the local URL is emptied.
    // commit() writes at once, so the activity built next reads these values.
    context.getSharedPreferences("healing_bridge_prefs", android.content.Context.MODE_PRIVATE).edit()
        .putString("bridge_url", bridge.url).putString("bridge_remote_url", bridge.url).putString("bridge_local_url", "").commit()
}

/** Process-wide state the app keeps outlives a Robolectric test; each test starts clean. */
fun resetAppState() {
    stubs.FakeAndroidKeyStore.install()
    // Dropping the cached preferences makes the token store open them again on the key store just
    // installed.
    SecureTokenStore.cachedPrefs = null
    // These are process-wide: the API client's token and base URLs and the auth-rejected flag.
    // Clearing them stops an earlier test's pairing or rejection from carrying over.
    HealingBridge.setApiToken("")
    HealingBridge.setBaseUrls("")
    AuthRejectedFlow.mutableAuthRejected.value = false
    // No biometrics unless a test says so: the app then opens unlocked.
    val context = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>()
    org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowBiometricManager>(
        context.getSystemService(android.hardware.biometrics.BiometricManager::class.java)
    ).setCanAuthenticate(false)
    // The push state is held on PushService itself, so a CONNECTED left by an earlier test would
    // otherwise show.
    PushService._connectionState.value = ConnectionState.DISCONNECTED
    // FileProvider keeps each authority's folders for the process, and every test has a data folder of its own.
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    // MainActivity schedules the alert worker, and WorkManager needs its test initializer here.
    WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
}

/**
 * A test's stand-in bridge, as a @get:Rule: before the test the app's state is reset and the bridge
 * started and trusted; after it the app is closed and the bridge stopped.
 */
class StandInBridgeRule : org.junit.rules.ExternalResource() {
    val bridge = stubs.StandInBridge()

    override fun before() {
        resetAppState()
        bridge.start()
        bridge.installClientTrust()
    }

    override fun after() {
        // closeApp runs while the bridge is still up, so requests still in flight end against it
        // before it shuts down.
        closeApp()
        bridge.shutdown()
    }
}

/** Reads and drives the Compose screen of a Robolectric activity through its semantics tree. */
class Screen(val activity: Activity) {
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    fun idle() {
        // State written off the main thread reaches the screen through Compose's global snapshot
        // manager, whose dispatcher may belong to an earlier test: apply those writes here.
        androidx.compose.runtime.snapshots.Snapshot.sendApplyNotifications()
        // Advancing 50 ms of looper time also runs delayed tasks due within that span, not only
        // those already due.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        // Compose lays out new content when it draws, which Robolectric never does: lay it out here.
        roots().forEach { it.measureAndLayoutForTest() }
        shadowOf(Looper.getMainLooper()).idle()
        // That idle may recompose again: a lazy list's new items only join the tree when laid out.
        roots().forEach { it.measureAndLayoutForTest() }
    }

    /** Lets background work finish, idling the main looper, until [condition] holds or [timeoutMs] pass. */
    fun waitFor(what: String, timeoutMs: Long = 20_000, condition: Screen.() -> Boolean) {
        // The condition is checked before the deadline, so a condition met on the last pass still
        // succeeds. On a timeout the message lists every text on screen. With the 20 000 ms
        // default and 50 ms sleeps, that is fewer than 400 passes.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what; screen: ${texts()}" }
            Thread.sleep(50)
        }
    }

    /**
     * Matches any text that contains the given one, not only an exact match.
     */
    fun waitForText(text: String) = waitFor("'$text'") { has(text) }

    /** Presses the system back button. */
    fun back() {
        (activity as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed()
        // Idling after back lets the previous screen compose before the caller reads it.
        idle()
    }

    private fun roots(): List<RootForTest> {
        val found = mutableListOf<RootForTest>()
        // The walk is depth-first and collects every view that is a Compose root. It still walks a
        // root's own children.
        fun walk(v: View) {
            if (v is RootForTest) found += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        // Dialogs live in windows of their own.
        val global = android.view.WindowManagerGlobal.getInstance()
        // The activity's decor view is joined with every root the window manager holds. distinct()
        // drops the decor view when it also appears among those roots.
        val views = (listOf(activity.window.decorView) + global.viewRootNames.mapNotNull { global.getRootView(it) }).distinct()
        views.forEach(::walk)
        return found
    }

    /**
     * Returns the node itself first, then all its descendants in order.
     */
    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    /**
     * Unmerged trees keep each text on its own node instead of merging it into a clickable parent.
     */
    fun nodes(): List<SemanticsNode> = roots().flatMap { it.semanticsOwner.unmergedRootSemanticsNode.all() }

    /**
     * A node's texts are its Text entries plus its editable text, so a field's typed value is
     * found too.
     */
    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    /**
     * Matches a substring, the same rule waitForText uses.
     */
    fun has(text: String): Boolean = texts().any { it.contains(text) }

    /** The colour the text that reads exactly [text] is drawn in. */
    fun colorOf(text: String): androidx.compose.ui.graphics.Color? = nodes().firstOrNull { text in it.texts() }?.let { n ->
        val results = mutableListOf<androidx.compose.ui.text.TextLayoutResult>()
        n.config.getOrNull(SemanticsActions.GetTextLayoutResult)?.action?.invoke(results)
        results.firstOrNull()?.layoutInput?.style?.color
    }

    // The top-most on screen, as a user sees it: a lazy list's semantics order follows composition,
    // and items composed again after a refresh come after the items below them.
    private fun clickable(text: String): SemanticsNode? = nodes().filter { n ->
        n.config.getOrNull(SemanticsActions.OnClick) != null && (n.texts() + n.children.flatMap { it.all() }.flatMap { it.texts() }).any { it == text }
    }.minByOrNull { it.boundsInRoot.top }

    /** Clicks the nearest clickable node that holds or contains [text]. */
    fun click(text: String) {
        // waitForText also matches a longer text ("web-01 • service_down" on an incident card drawn
        // before the server's own card): give the clickable one the time to appear.
        val target = clickable(text) ?: run {
            waitFor("something clickable that says '$text'") { clickable(text) != null }
            clickable(text) ?: error("nothing clickable says '$text' in ${texts()}")
        }
        // The click action is invoked directly rather than by a touch, then the screen idles so
        // its effects show.
        target.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Opens a server's page from its fleet card; the incident list and the inventory export name it too. */
    fun openServer(name: String) {
        // Waits for the card, then invokes its click action.
        waitFor("$name's card") { serverCard(name) != null }
        serverCard(name)!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /**
     * A fleet card is a clickable node whose descendants hold the exact name and a text starting
     * with the group prefix. The prefix sets it apart from incident rows that name the same
     * server.
     */
    private fun serverCard(name: String): SemanticsNode? = nodes().firstOrNull { n ->
        n.config.getOrNull(SemanticsActions.OnClick) != null &&
            n.children.flatMap { it.all() }.flatMap { it.texts() }.let { name in it && it.any { t -> t.startsWith("группа: ") } }
    }

    /**
     * Finds the first clickable node whose descendants, not the node itself, hold the text. It
     * counts as enabled when it has no Disabled property. first() throws when no node matches.
     */
    fun isEnabled(text: String): Boolean = nodes().first { n ->
        n.config.getOrNull(SemanticsActions.OnClick) != null && n.children.flatMap { it.all() }.flatMap { it.texts() }.contains(text)
    }.config.getOrNull(SemanticsProperties.Disabled) == null

    /** Types into the text field whose label is [label]. */
    fun type(label: String, value: String) {
        // Finds the first node that accepts SetText whose own texts or descendants' texts include
        // the label exactly.
        val field = nodes().first { n ->
            n.config.getOrNull(SemanticsActions.SetText) != null && (n.texts() + n.children.flatMap { it.all() }.flatMap { it.texts() }).contains(label)
        }
        // SetText replaces the whole value, so an empty string clears the field.
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }
}
