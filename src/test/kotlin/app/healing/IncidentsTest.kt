package app.healing

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.StandInBridge
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h4000dp")
class IncidentsTest {
    @get:Rule val app = StandInBridgeRule()
    private val bridge get() = app.bridge

    /**
     * Defaults to the admin token. The approver and viewer tests pass their own token to check
     * what each role may do.
     */
    private fun dashboard(token: String = bridge.adminToken): Screen {
        pairWith(bridge, token)
        // Waiting for the staging group confirms the fleet list has been drawn, not only the
        // incident header.
        return launchApp().also { it.waitForText("ГРУППА staging") }
    }

    @Test
    fun theFleetListGroupsFiltersAndOpensAnIncident() {
        val screen = dashboard()
        screen.waitForText("Открыто 5 инцидентов")
        // Passing the text as the message names the missing string when an assertion fails.
        for (text in listOf("ГРУППА prod", "ГРУППА staging", "Инциденты по типам · 5", "АКТИВНЫЕ ИНЦИДЕНТЫ · 2", "mail_queue_growth", "CRITICAL"))
            assertTrue(text, screen.has(text))
        // Tapping a problem class filters the fleet, and the staging group disappears under
        // disk_pressure. Tapping clear restores it.
        screen.click("disk_pressure")
        screen.waitForText("Тип: disk_pressure")
        assertFalse(screen.has("ГРУППА staging"))
        screen.click("clear")
        screen.waitForText("ГРУППА staging")
        screen.click("/ is 93% full")
        screen.waitForText("Что сделал агент")
        for (text in listOf("Что случилось", "df -h /: 37G of 40G used", "ХРАНИЛИЩЕ", "/var/log/nginx grew 6G in 24h Enable compression in logrotate", "Rotate nginx logs and clean the apt cache."))
            assertTrue(text, screen.has(text))
    }

    @Test
    fun anApproverApprovesOneIncidentFromItsScreen() {
        val screen = dashboard(bridge.approverToken)
        // The recorded approval below shows that this accept leads to web-01's service_down
        // incident.
        screen.click("Принять")
        screen.waitForText("НУЖНО ПОДТВЕРЖДЕНИЕ")
        screen.click("Разрешить действие")
        screen.waitForText("Действие одобрено — агент выполнит фикс.")
        val sent = bridge.approvals.single()
        // The approval carries the server, the problem class, the category of the fix and the role
        // of the token that approved it.
        assertEquals(listOf("web-01", "service_down", "service_restart", "approver"), listOf("server_name", "problem_class", "category", "role").map { sent.getString(it) })
    }

    @Test
    fun aViewerCannotApprove() {
        val screen = dashboard(bridge.viewerToken)
        screen.click("Принять")
        screen.waitForText("Нет прав на подтверждение")
        screen.click("Нет прав на подтверждение")
        // Beyond the message, nothing may reach the bridge: no approval recorded and no POST of
        // any kind.
        assertTrue(bridge.approvals.isEmpty() && bridge.requests.none { it.startsWith("POST") })
    }

    @Test
    fun selectedIncidentsAreApprovedTogether() {
        val screen = dashboard()
        // Two incidents are picked by their cards, then approved together in one step behind a
        // confirmation dialog.
        screen.click("web-01 • service_down")
        screen.click("db-01 • domain_auth_failure")
        screen.waitForText("Выбрано 2 инцидентов.")
        screen.click("Разрешить действие")
        screen.waitForText("Агент выполнит предложенный фикс по 2 инцидентам. Действие рискованное, отменить нельзя.")
        screen.click("Разрешить")
        screen.waitForText("Разрешение выдано для 2 инцидентов.")
        assertEquals(listOf("web-01", "db-01"), bridge.approvals.map { it.getString("server_name") })
        // Approvals are recorded in selection order. Each bulk approval carries the same reason
        // and an 8-minute TTL.
        assertTrue(bridge.approvals.all { it.getString("reason") == "android_bulk_triage" && it.getInt("ttl_minutes") == 8 })
    }

    @Test
    fun domainCredentialsNeedBothFieldsAndReachTheBridge() {
        val screen = dashboard()
        screen.openServer("db-01")
        screen.waitForText("Политика")
        screen.click("Политика")
        screen.waitForText("ДОМЕННЫЕ УЧЁТНЫЕ ДАННЫЕ")
        screen.type("Значение", "joinadmin")
        // The run button stays disabled until both the value and the password fields are filled.
        assertFalse(screen.isEnabled("Выполнить"))
        screen.type("Пароль", "s3cret")
        screen.click("Выполнить")
        screen.waitForText("Учетные данные переданы агенту. Он заберет их на следующем цикле.")
        // The backend and domain come from db-01's data, while the username and password are the
        // typed values.
        assertEquals(listOf("db-01", "sssd", "corp.example", "joinadmin", "s3cret"),
            listOf("server_name", "auth_backend", "domain_name", "username", "password").map { bridge.credentials.single().getString(it) })
        // Back leaves the section for the page's overview first, then the page.
        screen.back()
        // The first back returns to the server's overview, where postgresql 15 shows. The second
        // back returns to the fleet list.
        screen.waitFor("the overview section") { !has("ДОМЕННЫЕ УЧЁТНЫЕ ДАННЫЕ") && has("postgresql 15") }
        screen.back()
        screen.waitForText("ИНЦИДЕНТЫ ФЛОТА")
    }

    @Test
    fun thePolicyIsSentWithTheCategoriesThePlanLocks() {
        val screen = dashboard()
        screen.openServer("web-01")
        screen.waitForText("Политика")
        screen.click("Политика")
        screen.waitForText("Подтверждать сложные действия")
        assertTrue(screen.has("Доступно в плане Starter") && screen.has("Доступно в плане Pro") && screen.has("Доступно в плане Business"))
        // Each category is a numbered card (PolicyCategoryCard): eight of them, none reorderable.
        assertTrue(screen.has("8") && screen.texts().count { it == "≡" } == 8)
        // After these two clicks, the posted policy must have global_mode auto and
        // require_confirmation_for_critical false.
        screen.click("Kubernetes")
        screen.click("Подтверждать сложные действия")
        screen.click("Сохранить политику")
        screen.waitForText("Операторская policy сохранена на ноде.")
        val sent = bridge.policies.single()
        assertEquals("auto", sent.getString("global_mode"))
        assertFalse(sent.getBoolean("require_confirmation_for_critical"))
        // The categories are compared as a JSON string, so both key order and the absence of any
        // other category matter.
        assertEquals("""{"service_restart":"auto","disk_cleanup":"confirm"}""", sent.getJSONObject("categories").toString())
    }

    @Test
    fun theAgentIsCheckedAndRepairedFromAnIncident() {
        val screen = dashboard()
        screen.click("Принять")
        screen.waitForText("Проверить агента")
        screen.click("Проверить агента")
        // The check posts to /api/admin/run and shows the agent's reply as text. The repair on
        // mail-01 posts to the same endpoint, which makes two calls in total.
        screen.waitForText("agent 1.8.2 on web-01: reachable, last cycle 1840 ms, 2 open incident(s)")
        screen.back()
        screen.waitForText("Политика")
        screen.back()
        screen.waitForText("ИНЦИДЕНТЫ ФЛОТА")
        screen.openServer("mail-01")
        screen.waitForText("MEDIUM · Postfix deferred queue holds 1,240 messages")
        screen.click("MEDIUM · Postfix deferred queue holds 1,240 messages")
        screen.waitForText("Починить агента")
        screen.click("Починить агента")
        // For mail-01 the reply reports the agent unreachable, and that text is what the screen
        // shows.
        screen.waitForText("agent on mail-01 is unreachable")
        assertTrue(bridge.requests.count { it == "POST /api/admin/run" } == 2)
    }

    @Test
    fun anIncidentSharesItsPacketAndOpensItsServersAutomation() {
        val screen = dashboard()
        // Opens the disk incident straight from its card on the dashboard.
        screen.click("/ is 93% full")
        screen.waitForText("Подтверждения и авто-режим")
        screen.click("Поделиться")
        screen.waitForText("Пакет инцидента готов — отправить, сохранить или скопировать.")
        assertTrue(screen.has("ЭКСПОРТ"))
        screen.click("Автоматизация")
        screen.waitForText("Сохранить политику")
    }

    @Test
    fun aQuietFleetShowsTheEmptyCard() {
        val fleet = JSONObject(File("stubs/fleet.json").readText())
        // Every server's incidents are replaced with an empty array, while the rest of the fleet
        // stays as in fleet.json.
        fleet.getJSONArray("servers").let { servers -> (0 until servers.length()).forEach { servers.getJSONObject(it).put("incidents", JSONArray()) } }
        // The edited fleet goes to a temp file deleted at JVM exit. This second bridge is started
        // by hand, so it also installs client trust before pairing.
        val quiet = StandInBridge(File.createTempFile("quiet-fleet", ".json").apply { deleteOnExit(); writeText(fleet.toString()) })
        quiet.start()
        quiet.installClientTrust()
        try {
            pairWith(quiet)
            val screen = launchApp()
            screen.waitForText("Открытых инцидентов нет")
            assertTrue(screen.has("Флот в норме"))
        } finally {
            closeApp()
            quiet.shutdown()
        }
    }
}
