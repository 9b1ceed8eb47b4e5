/*
 * Drives the app under Robolectric against the bridge that StandInBridgeRule serves, covering
 * admin jobs, server actions, updates, the patch report, fleet log search and the admin panel.
 * Each test pairs with the bridge and opens the dashboard, then clicks through the screens by
 * visible text. It asserts on the texts shown and on the bridge's record of received requests. One
 * test also makes the bridge fail a call, to check that job polling retries through throttling.
 */
package app.healing

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AdminTest {
    @get:Rule val app = StandInBridgeRule()
    /**
     * A getter, so each use reads the bridge the rule holds for the running test.
     */
    private val bridge get() = app.bridge

    /**
     * The dashboard counts as loaded once both a server name and the log search button are shown.
     */
    private fun dashboard(): Screen = launchApp().also { it.waitForText("web-01"); it.waitForText("Поиск по логам") }

    @Test
    fun theFleetJobsListShowsStatusVerifyAndResolution() {
        pairWith(bridge)
        val screen = dashboard()
        screen.waitForText("VACUUM ANALYZE · db-01")
        assertTrue(screen.has("ЗАДАЧИ (1 из 1)"))
        assertTrue(screen.has("passed: done"))
        assertTrue(screen.has("resolved"))
        // The jobs list must be fetched with a limit of 20.
        assertTrue(bridge.requests.any { it.startsWith("GET /api/admin/jobs?limit=20") })
    }

    @Test
    fun anActionRunsAfterConfirmationAndIsPolledThroughThrottling() {
        pairWith(bridge)
        val screen = dashboard()
        screen.openServer("web-01")
        screen.click("Действия")
        screen.waitForText("ЗАДАЧИ (0 из 1)")
        screen.click("Restart nginx")
        // Picking the action alone sends nothing: the run request waits for the confirmation
        // click.
        assertTrue(bridge.requests.none { it.startsWith("POST /api/admin/run") })
        bridge.failNext("/api/admin/job?", 503)
        screen.click("Подтвердить: Restart nginx")
        screen.waitForText("Команда выполнена.")
        assertTrue(screen.has("Restart nginx on web-01: ok"))
        screen.waitForText("Restart nginx · web-01")
        assertTrue(bridge.requests.count { it.startsWith("GET /api/admin/job?job_id=job-0002") } >= 2)
        // After the run, the jobs list is fetched again, filtered to this server.
        assertTrue(bridge.requests.any { it.startsWith("GET /api/admin/jobs?server_name=web-01") })
    }

    @Test
    fun updatesArePreviewedPickedAndApplied() {
        pairWith(bridge)
        val screen = dashboard()
        screen.click("Обновления")
        screen.click("Сервер")
        screen.click("Все обновления")
        // The preview must report four updates before any are picked.
        screen.waitForText("Найдено 4 обновлений")
        assertTrue(screen.has("All updates for web-01"))
        assertTrue(screen.has("3.0.2-0ubuntu1.10 -> 3.0.2-0ubuntu1.15|security"))
        screen.click("curl")
        screen.click("tzdata")
        screen.click("Установить выбранные")
        screen.waitForText("Installed 2 updates on web-01")
        assertTrue(screen.has("PKG|nginx|1.18.0-6ubuntu14.4 -> 1.18.0-6ubuntu14.5|security|installed"))
        // After installing, nginx is listed as installed, and no curl package line remains.
        assertFalse(screen.has("PKG|curl"))
        screen.click("Сервер")
        screen.click("db-01")
        screen.click("Безопасность")
        screen.waitForText("Security updates for db-01")
    }

    @Test
    fun aFailedUpdateJobShowsTheAgentError() {
        pairWith(bridge)
        val screen = dashboard()
        screen.click("Обновления")
        screen.click("Сервер")
        screen.click("mail-01")
        screen.click("Все обновления")
        // A failed update job shows the agent's error text.
        screen.waitForText("agent on mail-01 is unreachable")
        screen.click("Пакеты")
        // With no successful preview, the packages tab asks for the server's updates first.
        assertTrue(screen.has("Сначала запросите обновления сервера."))
    }

    @Test
    fun thePatchReportCoversTheFleet() {
        pairWith(bridge)
        val screen = dashboard()
        screen.click("Обновления")
        screen.waitForText("postgresql-15: 15.6-0+deb12u1 → 15.7-0+deb12u1 · безопасность")
        assertTrue(screen.has("openssl: 3.0.2-0ubuntu1.10 → 3.0.2-0ubuntu1.15 · безопасность"))
        assertTrue(screen.has("k8s-node-1 · staging"))
        assertTrue(screen.has("Ошибка: agent unreachable"))
        assertTrue(screen.has("БЕЗОПАСНОСТЬ"))
    }

    @Test
    fun theFleetLogSearchGroupsMatchesByNode() {
        pairWith(bridge)
        val screen = dashboard()
        screen.click("Поиск по логам")
        screen.waitForText("Шаблон")
        // The search button stays disabled until a pattern is typed.
        assertFalse(screen.isEnabled("Искать"))
        screen.type("Шаблон", "failed")
        screen.click("24h")
        screen.click("Искать")
        screen.waitForText("«failed» за 24h: совпадений 3")
        assertTrue(screen.has("[nginx.service] nginx.service: Failed with result 'exit-code'"))
        assertTrue(screen.has("[sssd.service] ERROR: Failed to bind: Invalid credentials"))
        assertTrue(screen.has("mail-01 · staging"))
        // Exactly one grep request must carry the pattern and the chosen period.
        assertEquals(1, bridge.requests.count { it.startsWith("GET /api/my/fleet-grep?q=failed&since=24h") })
    }

    @Test
    fun theAdminScreenShowsTheBridgeFeedSearchAndSections() {
        pairWith(bridge)
        val screen = dashboard()
        screen.click("Админ-панель")
        screen.waitForText("Лента моста")
        screen.waitForText("РАБОТАЕТ")
        // A feed entry is matched by its ending, whatever text comes before it.
        screen.waitFor("the feed") { texts().any { it.endsWith("VACUUM ANALYZE · db-01") } }
        screen.click("COMPLETED · done")
        assertTrue(screen.has("VACUUM ANALYZE finished on 3 databases"))
        screen.type("Поиск", "restart")
        // Typing in search filters the feed, so the completed job row disappears.
        assertFalse(screen.has("COMPLETED · done"))
        screen.click("Политика")
        // Switching to the policy section hides the feed's status text.
        assertFalse(screen.has("РАБОТАЕТ"))
        screen.type("Поиск", "db")
        // In the policy section the search keeps rows matching "db" and drops disk_cleanup.
        assertTrue(screen.has("РЕЖИМ") && screen.has("database") && !screen.has("disk_cleanup"))
        screen.click("Действия")
        screen.waitForText("Список нод")
    }

    @Test
    fun aNetworkCheckShowsTheAgentsReportAsCards() {
        pairWith(bridge)
        val screen = dashboard()
        screen.openServer("db-01")
        screen.click("Действия")
        screen.click("Network check")
        // The arrows mark an interface's state: eth0 shows the up arrow and eth1 the down arrow.
        screen.waitForText("eth0 \u2191")
        for (text in listOf("INTERFACES", "eth1 \u2193", "10.20.0.21/24", "Шлюз 10.20.0.1", "0.0.0.0 5432 \u00b7 PostgreSQL"))
            assertTrue(text, screen.has(text))
    }

    @Test
    fun theServerActionsPreviewPickAndInstallUpdates() {
        pairWith(bridge)
        val screen = dashboard()
        screen.openServer("web-01")
        screen.click("Действия")
        screen.waitForText("ЗАДАЧИ (0 из 1)")
        screen.click("Обновления")
        screen.click("Предпросмотр")
        // The wait lasts until the preview has selected a nonzero number of updates.
        screen.waitFor("the preview") { texts().any { it.startsWith("Установить выбранные (") && !it.endsWith("(0)") } }
        screen.click("Снять выбор")
        assertTrue(screen.has("Установить выбранные (0)"))
        screen.click("Выбрать все")
        // The install button's label carries the selected count, so it is found by prefix.
        screen.click(screen.texts().first { it.startsWith("Установить выбранные (") })
        screen.waitForText("Installed")
        // Preview and install together must send exactly two run requests.
        assertTrue(bridge.requests.count { it.startsWith("POST /api/admin/run") } == 2)
    }

    @Test
    fun aCertificateIncidentShowsTheLatestCertificateJob() {
        pairWith(bridge)
        val screen = dashboard()
        screen.openServer("k8s-node-1")
        screen.click("Действия")
        // Before the check runs, the server shows that no checks have been done.
        screen.waitForText("проверок не было")
        screen.click("Check kubelet cert source")
        screen.waitForText("Check kubelet cert source: completed")
    }
}
