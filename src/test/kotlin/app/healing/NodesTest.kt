/*
 * Drives the admin screen's node manager against the bridge that StandInBridgeRule starts. Each
 * test pairs the app and opens one section through nodeManager, then acts through Screen's
 * semantics helpers. It then checks both what the screen shows and what the bridge recorded. The
 * bridge's snapshot, serverNames, requests and installTokens give the server side of each change.
 * The healing_nodes preferences hold the app's local copy of a node's group. The rule resets app
 * state before every test, so each one starts from the same fleet.
 */
package app.healing

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NodesTest {
    /**
     * Before each test this resets the app and starts and trusts the bridge, and after it closes
     * both. Tests reach the bridge only through the getter below, so they always use the rule's
     * instance.
     */
    @get:Rule val app = StandInBridgeRule()
    private val bridge get() = app.bridge
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /** The node manager of the admin screen, with [section] opened. */
    /** Opens a section of the node manager; [loaded] is a text it shows once the node list has come. */
    private fun nodeManager(section: String, loaded: String = "4 нод в списке."): Screen {
        // The token and URLs are stored before the activity is built, so the app opens on this
        // bridge and not on its setup screen.
        pairWith(bridge)
        val screen = launchApp()
        // The node manager reads the overview it opens with: wait for the fleet first.
        screen.waitFor("the fleet") { texts().contains("web-01") }
        // Each step waits for its target before clicking, because every screen in this path loads
        // after the click that opened it.
        screen.waitForText("Админ-панель")
        screen.click("Админ-панель")
        screen.waitForText("Лента моста")
        screen.click("Действия")
        screen.waitForText(section)
        screen.click(section)
        // The default is the node count line. Sections without a count pass a text of their own,
        // such as a group name or a field label.
        screen.waitForText(loaded)
        return screen
    }

    /**
     * Reads the group from the bridge's own record of the node. The !! fails the test at once if
     * the bridge holds no snapshot for that name.
     */
    private fun group(node: String) = bridge.snapshot(node)!!.getString("group")

    @Test
    fun theNodeListIsGroupedAndSearched() {
        val screen = nodeManager("Список нод")
        assertTrue(screen.has("4 нод в списке."))
        // Only the address lines start with "10.", and substringBefore(' ') keeps the address and
        // cuts the OS and group after it.
        val order = screen.texts().filter { it.startsWith("10.") }.map { it.substringBefore(' ') }
        assertEquals(listOf("10.20.0.21", "10.20.0.11", "10.30.0.5", "10.30.0.9"), order)
        screen.type("Поиск ноды", "rocky")
        assertTrue(screen.has("Найдено 1 из 4 нод."))
        assertFalse(screen.has("10.30.0.9"))
    }

    @Test
    fun aNodeMovesToAnotherGroup() {
        val screen = nodeManager("Список нод")
        // The row is waited for by its full text, because click matches a clickable node only on
        // an exact text. The row's last field, mail, is the group before the move.
        screen.waitForText("10.30.0.9 • Debian GNU/Linux 11 • mail")
        screen.click("10.30.0.9 • Debian GNU/Linux 11 • mail")
        // The group field's label carries the node's name, so the field exists only after the row
        // is opened.
        screen.type("Группа mail-01", "prod")
        screen.click("Применить группу")
        screen.waitForText("Группа для mail-01 обновлена.")
        // The change is checked twice: in the bridge's snapshot, and in the app's preference key
        // group:<node>.
        assertEquals("prod", group("mail-01"))
        assertEquals("prod", context.getSharedPreferences("healing_nodes", Context.MODE_PRIVATE).getString("group:mail-01", ""))
    }

    @Test
    fun aGroupIsRenamedAcrossItsNodes() {
        val screen = nodeManager("Переименование групп", loaded = "staging")
        // The rename button is disabled before any group is picked.
        assertFalse(screen.isEnabled("Переименовать группу"))
        screen.click("staging")
        screen.type("Новое имя группы", "lab")
        screen.click("Переименовать группу")
        screen.waitForText("Группа staging переименована в lab для 2 нод.")
        // In serverNames order the two staging nodes now read lab, and the other two keep prod.
        assertEquals(listOf("prod", "prod", "lab", "lab"), bridge.serverNames.map(::group))
        // The rename goes out as one group update per node, two here for the two staging nodes,
        // not as one group-wide call.
        assertEquals(2, bridge.requests.count { it == "POST /api/my/nodes/group" })
    }

    @Test
    fun aNodeIsDeletedAfterConfirmation() {
        val screen = nodeManager("Список нод")
        screen.waitForText("10.30.0.9 • Debian GNU/Linux 11 • mail")
        screen.click("10.30.0.9 • Debian GNU/Linux 11 • mail")
        screen.click("Удалить ноду")
        // The first press only asks for confirmation. No DELETE reaches the bridge until the
        // confirm button that names the node is pressed.
        assertTrue(bridge.requests.none { it.startsWith("DELETE") })
        screen.click("Да, удалить mail-01")
        // The bridge accepts the delete but reports that the agent was unreachable. The app still
        // drops the node and shows that reason.
        screen.waitForText("Нода mail-01 удалена из списка, но агент на сервере не удалён: agent unreachable")
        assertFalse(screen.has("10.30.0.9"))
        assertFalse("mail-01" in bridge.serverNames)
    }

    @Test
    fun aDeleteTheBridgeRefusesKeepsTheNode() {
        val screen = nodeManager("Список нод")
        // The bridge answers the next request to this path with 409, so the delete of db-01 is
        // refused.
        bridge.failNext("/api/my/nodes?name=db-01", 409)
        screen.click("10.20.0.21 • Debian GNU/Linux 12 • database")
        screen.click("Удалить ноду")
        screen.click("Да, удалить db-01")
        screen.waitForText("HTTP 409")
        // After the refusal both the row on screen and the bridge's record of db-01 remain.
        assertTrue(screen.has("10.20.0.21") && "db-01" in bridge.serverNames)
    }

    @Test
    fun anInstallCommandIsIssuedCopiedAndShared() {
        // This section shows no count line, so the wait is for its name field.
        val screen = nodeManager("Добавить ноду", loaded = "Имя ноды")
        screen.type("Имя ноды", "web-02")
        screen.type("Группа по умолчанию", "prod")
        screen.click("Получить команду установки")
        // The command's tail passes the node name to bash as an environment variable under sudo.
        screen.waitForText("| sudo env WARPFLEET_NODE_NAME=web-02 bash")
        // single() also proves that exactly one install token was requested.
        val sent = bridge.installTokens.single()
        assertEquals("web-02", sent.getString("label"))
        assertEquals("prod", sent.getString("default_group"))
        screen.click("Копировать")
        val copied = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // The clipboard ends with the token the bridge issued, so it holds the whole command and
        // not only the visible tail.
        assertTrue(copied.endsWith("token=${sent.getString("token")}' | sudo env WARPFLEET_NODE_NAME=web-02 bash"))
        screen.click("Поделиться")
        // Sharing starts a chooser. The intent it wraps must carry the copied text as EXTRA_TEXT.
        val chooser = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(copied, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun aBadNameIsRefusedAndAnEmptyOneGetsThePlainCommand() {
        val screen = nodeManager("Добавить ноду", loaded = "Имя ноды")
        screen.type("Имя ноды", "web 02")
        // A name with a space disables the button, so no request can be sent.
        assertFalse(screen.isEnabled("Получить команду установки"))
        screen.type("Имя ноды", "")
        // With an empty name the button works again, and the command has no environment part: it
        // ends in plain sudo bash.
        screen.click("Получить команду установки")
        screen.waitFor("the command") { texts().any { it.endsWith("| sudo bash") } }
        // With no name the app sends a fixed label and leaves default_group out of the request
        // entirely.
        assertEquals("одна нода", bridge.installTokens.single().getString("label"))
        assertFalse(bridge.installTokens.single().has("default_group"))
    }
}
