/*
 * Walks a server's page and its subscreens: profile, backups, state, logs, resources with TOP,
 * disks, graphs and timeline. Each test pairs, launches and opens a server through
 * Screen.openServer. It then checks visible texts, StatusTheme colours and the exact requests the
 * bridge logged. The tall screen qualifier leaves room for lazy lists to compose rows far down a
 * page without scrolling.
 */
package app.healing

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h2600dp")
class ServerScreensTest {
    @get:Rule val app = StandInBridgeRule()
    private val bridge get() = app.bridge

    private fun open(server: String): Screen {
        // Pairing is stored before launch, so the fleet loads from this bridge.
        pairWith(bridge)
        val screen = launchApp()
        screen.openServer(server)
        return screen
    }

    @Test
    fun theServerPageShowsTheProfileFromTheLiteThenTheDeepAnswer() {
        val screen = open("web-01")
        // The page's own loads: lite first, then the deep answer.
        val profile = listOf("10.20.0.11", "Ubuntu 22.04.4 LTS", "41d 3h", "87% / 71% / 93%", "1.8.2 · standard · current",
            "ПОСЛЕДНИЙ ИНЦИДЕНТ", "РЕКОМЕНДАЦИИ", "php-fpm", "failed", "КРИТИЧНЫЕ БЭКАПЫ · KNOWN", "/etc/ssl/private/site.key", "LIVE")
        screen.waitFor("lite then deep, and the profile they make") {
            // The lite request must come first. The last plain request must come after it, and the
            // texts of both must be on screen.
            val lite = bridge.requests.indexOf("GET /api/server?server_name=web-01&lite=1")
            lite >= 0 && bridge.requests.lastIndexOf("GET /api/server?server_name=web-01") > lite && profile.all { has(it) }
        }
        // A tapped critical backup is asked again and its copy shown (loadBackupState).
        screen.click("/etc/nginx/nginx.conf")
        // The wait is for the details of the copy the bridge returns for this file.
        screen.waitFor("the backup's copy") { has("версий 3") && has("9b1f0c2e") }
        // back returns to the fleet, where db-01's card is then opened.
        screen.back()
        screen.waitForText("db-01")
        screen.openServer("db-01")
        screen.waitFor("db-01's profile") { has("postgresql 15") && has("sssd") && has("degraded") }
        // The state opens what it is made of: each open incident with its evidence.
        screen.click("СОСТОЯНИЕ")
        screen.waitForText("Состояние")
        // The state view shows each open incident's severity and class above its evidence line.
        assertTrue(screen.has("HIGH · pg_replication_lag") && screen.has("pg_stat_replication: replay_lag 00:04:12"))
        screen.back()
        screen.waitForText("postgresql 15")
    }

    @Test
    fun logsShowTheUnitsLinesColouredByKeywordAndFilteredByTheQuery() {
        val screen = open("web-01")
        screen.waitForText("php-fpm")
        screen.click("nginx")
        screen.waitForText("nginx.service: Failed with result 'exit-code'")
        // The tapped unit is asked for with the .service suffix.
        assertTrue(bridge.requests.contains("GET /api/server/logs?server_name=web-01&unit=nginx.service"))
        // Only nginx's lines show, and php-fpm's line is not on this page.
        assertTrue(screen.has("WEB-01 • ЛОГИ") && !screen.has("NOTICE: fpm is running, pid 1040"))
        // The two nginx lines are drawn in different StatusTheme colours: the first critical, the
        // second normal.
        assertEquals(StatusTheme.criticalColor, screen.colorOf("nginx.service: Failed with result 'exit-code'"))
        assertEquals(StatusTheme.normalColor, screen.colorOf("nginx.service: Main process exited, code=exited, status=1/FAILURE"))
        // The filter keeps only lines containing the query: the [emerg] line goes and the exit
        // lines stay.
        screen.type("Поиск", "exit")
        screen.waitFor("the filter") { !has("[emerg]") }
        assertTrue(screen.has("Main process exited"))
        // An empty query is no filter at all.
        screen.type("Поиск", "")
        screen.waitForText("[emerg]")
        // Leaving the unit's logs and opening the general logs shows other lines, with the WARNING
        // line drawn in high colour.
        screen.click("Назад")
        screen.waitForText("Логи")
        screen.click("Логи")
        screen.waitForText("WARNING: [pool www] server reached pm.max_children setting (5)")
        assertEquals(StatusTheme.highColor, screen.colorOf("WARNING: [pool www] server reached pm.max_children setting (5)"))
        // These two parts of one kernel line are checked as separate texts.
        assertTrue(screen.has("EXT4-fs") && screen.has("(sda1): re-mounted. Opts: errors=remount-ro"))
    }

    @Test
    fun resourcesGiveTheCodesHintsAndOpenTopWithTheProcesses() {
        val screen = open("web-01")
        screen.waitForText("php-fpm")
        screen.click("CPU")
        // Tapping CPU opens the resource view with its hint for high usage and its list of top CPU
        // processes.
        screen.waitForText("CPU usage высокий прямо сейчас. Стоит посмотреть TOP и горячие процессы.")
        screen.waitForText("Топ процессов CPU")
        assertTrue(screen.has("WEB-01 • CPU") && screen.has("apache2 -k start"))
        screen.click("Открыть TOP")
        val top = listOf("ПРОЦЕССЫ 3", "WEB-01 • TOP", "10.20.0.11 • обновление каждые 3с", "3.91 / 3.40 / 2.88", "PID 2211", "ПОЛЬЗ. www-data", "CPU 61.0%", "RAM 4.2%", "php-fpm: master process", "warpfleet-agent")
        // TOP must be requested from the bridge, then fill the header, load averages, a process
        // row and the process names.
        screen.waitFor("the TOP answer") { bridge.requests.contains("GET /api/server/top?server_name=web-01") && top.all { has(it) } }
        // The agent's check runs on the bridge from the process list.
        screen.click("Проверить агента")
        // The check's answer names the server it ran on.
        screen.waitForText("on web-01: reachable")
        screen.back()
        screen.waitForText("Открыть TOP")
        screen.back()
        screen.waitForText("Диски")
        screen.click("Диски")
        screen.waitForText("Показаны реальные точки монтирования. Общий объём считаем только по локальным дискам.")
        // The disk view lists the mounts and the total size.
        assertTrue(screen.has("/boot") && screen.has("37G / 40G (93%) · ext4") && screen.has("40.0 GiB"))
        // The entries line (MountListContent) counts the mounts with the disk's total and lists them on a tap.
        assertTrue(screen.has("WEB-01 • ДИСКИ") && screen.has("записей: 2 · 40.0 GB"))
        screen.click("записей: 2 · 40.0 GB")
        // The mount list shows each mount with its type and source device.
        screen.waitForText("/boot (vfat) ← /dev/sda15")
        screen.back()
        screen.back()
        screen.waitForText("db-01")
        screen.openServer("db-01")
        screen.waitForText("RAM")
        screen.click("RAM")
        screen.waitForText("postgres: walsender db02")
        // db-01's RAM view shows its top processes and the calm hint.
        assertTrue(screen.has("Топ процессов RAM") && screen.has("RAM выглядит спокойно: available memory еще есть, явного давления не видно."))
        screen.click("Назад")
        screen.click("CPU")
        // db-01's CPU view shows the no-pressure hint.
        screen.waitForText("Явного CPU pressure сейчас не видно.")
    }

    @Test
    fun theRamViewBeforeTheSnapshotCountsTheProfilesShareAsUsed() {
        // No answer of db-01's own: its RAM view keeps the warm snapshot made from the fleet's profile.
        bridge.failNext("/api/server?server_name=db-01", 503, times = 100)
        val screen = open("db-01")
        screen.click("RAM")
        // 0.82 × 32 768 000 KB ≈ 26 869 760 KB, which is 25.6 GB in 1024-based units. The whole 32
        // 768 000 KB is the 31.3 GB.
        screen.waitForText("ИСПОЛЬЗУЕТСЯ")
        // 82% of 32768000 KB is used, not the whole 31.3 GB.
        assertTrue(screen.has("25.6 GB"))
    }

    @Test
    fun graphsDrawTheObservationsOfTheChosenWindow() {
        val screen = open("web-01")
        screen.waitForText("Графики")
        screen.click("Графики")
        // The default window is 3600 s. Each chart line gives now, min and max for one series.
        screen.waitForText("сейчас 87% · мин 55% · макс 87%")
        assertTrue(bridge.requests.contains("GET /api/server/resources-history?name=web-01&window=3600"))
        assertTrue(screen.has("сейчас 93% · мин 91% · макс 93%"))
        // 6ч asks for 21600 s, six times the hour, and the first series' minimum in the wider
        // window falls to 35%.
        screen.click("6ч")
        screen.waitForText("сейчас 87% · мин 35% · макс 87%")
        assertTrue(bridge.requests.contains("GET /api/server/resources-history?name=web-01&window=21600"))
    }

    @Test
    fun theTimelineListsTheEntriesUnderTheOperationalSummary() {
        val screen = open("db-01")
        screen.waitForText("Хронология")
        screen.click("Хронология")
        screen.waitForText("Последнее действие: VACUUM ANALYZE")
        for (text in listOf("DB-01 • ИСТОРИЯ", "10.20.0.21 • лента событий по ноде", "Статус ноды: warning", "Последний outcome: VACUUM ANALYZE", "Экспорт результата", "Последний инцидент: pg_replication_lag", "ЛЕНТА", "pg_replication_lag • Инцидент: pg_replication_lag v15.6", "domain_auth_failure"))
            // Each text is also the assertion message, so a failure names the text that is
            // missing.
            assertTrue(text, screen.has(text))
        screen.back()
        // back returns to the server page, where the graphs entry shows again.
        screen.waitForText("Графики")
    }
}
