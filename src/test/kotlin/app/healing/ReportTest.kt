/*
 * Each test pairs in setUp and opens the report through the server's fleet card with openReport.
 * It then checks the page, the clipboard, share intents and saved files. sharedIntent unwraps the
 * chooser the app started last. read opens a shared stream through the content resolver. pick
 * answers the document picker with an in-memory stream or a cancel. Together these let a saved
 * packet be compared with what was shared.
 */
package app.healing

import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream

/** A server's report from its page: what it shows, sending it, and its incident and result packets. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReportTest {
    @get:Rule val app = StandInBridgeRule()
    private val bridge get() = app.bridge
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        // JUnit rules wrap @Before methods, so the rule has already reset state and started the
        // bridge here, and bridge.url is known.
        pairWith(bridge)
    }

    private fun openReport(server: String): Screen = launchApp().also {
        it.openServer(server)
        it.waitForText("Отчёт")
        it.click("Отчёт")
        // The title carries the server's name, so this wait also proves the right server's report
        // opened.
        it.waitForText("Отчёт · $server")
    }

    /** The chooser the app started last, unwrapped to its ACTION_SEND. */
    private fun sharedIntent(): Intent {
        val chooser = shadowOf(context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser must wrap an ACTION_SEND. The !! fails the test when it wraps nothing.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.also { assertEquals(Intent.ACTION_SEND, it.action) }
    }

    /**
     * Kotlin's reader() decodes as UTF-8. The !! fails the test when the URI cannot be opened.
     */
    private fun read(uri: Uri): String = context.contentResolver.openInputStream(uri)!!.reader().readText()

    @Test
    fun theReportShowsTheVerdictWhatNeedsAttentionTheAgentsHistoryAndTheServices() {
        // The incidents are pushed before the page opens, so the report's first load already
        // includes them.
        repeat(4) { bridge.pushIncident("web-01", """{"problem_class": "cert_expiry_$it", "summary": "certificate $it expires", "severity": "medium", "recommendation": "Renew certificate $it."}""") }
        val screen = openReport("web-01")
        assertTrue(screen.has("Требует внимания: service_down"))
        // The verdict card: its open, fixed and total counts.
        assertTrue(screen.has("ОТКРЫТО") && screen.has("ИСПРАВЛЕНО") && screen.has("ВСЕГО"))
        // The node's report header, its TOP summary and the recommendations section.
        assertTrue(screen.has("WEB-01 • ОТЧЁТ") && screen.has("TOP · web-01") && screen.has("Рекомендации"))
        // Six recommendations: five shown, the sixth behind the fold until "Показать все".
        assertTrue(screen.has("Ещё строк: 1"))
        screen.click("Показать все")
        // Once expanded, all four pushed recommendations show and the fold counter is gone.
        assertTrue((0..3).all { screen.has("Renew certificate $it.") } && !screen.has("Ещё строк") && screen.has("Показаны все"))
        assertTrue(screen.has("Что делал агент"))
        // Five recent events; the oldest of six shows with the whole history.
        assertFalse(screen.has("ago · / is 93% full"))
        screen.click("Вся история →")
        assertTrue(screen.has("ago · / is 93% full"))
        // Accepting one item removes exactly one accept button, so the check holds whatever the
        // starting count.
        val toAcknowledge = screen.texts().count { it == "Принять" }
        screen.click("Принять")
        assertEquals(toAcknowledge - 1, screen.texts().count { it == "Принять" })
        // Tapping a service in the report leads to that service's logs page.
        screen.click("nginx")
        screen.waitForText("WEB-01 • ЛОГИ")
        screen.waitForText("bind() to 0.0.0.0:443 failed")
    }

    @Test
    fun theReportIsCopiedAndSharedAsText() {
        val screen = openReport("db-01")
        screen.click("Копировать")
        val copied = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // The copy must name the report and hold db-01's open problem class.
        assertTrue(copied.contains("Отчёт · db-01") && copied.contains("pg_replication_lag"))
        screen.click("Поделиться")
        // The chooser is read only after the confirmation shows.
        screen.waitForText("Отчёт готов к отправке.")
        val send = sharedIntent()
        assertEquals("text/plain", send.type)
        assertEquals(copied, send.getStringExtra(Intent.EXTRA_TEXT))
        // The text extra and the attached stream carry the same report as the clipboard.
        assertEquals(copied, read(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!))
    }

    /** Answers the document picker the app opened with a document of the test, or cancels it when null; returns the name it suggested. */
    private fun pick(screen: Screen, file: ByteArrayOutputStream?): String {
        // The app also asks for the notification permission.
        val request = generateSequence { shadowOf(screen.activity).nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_CREATE_DOCUMENT }
        // nanoTime makes every picked URI new, so an output stream registered by an earlier pick
        // is never reused.
        val uri = Uri.parse("content://picked.documents/" + System.nanoTime())
        file?.let { shadowOf(context.contentResolver).registerOutputStream(uri, it) }
        // On a cancel no stream is registered and the result carries no data intent.
        shadowOf(screen.activity).receiveResult(request.intent, if (file == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, file?.let { Intent().setData(uri) })
        // EXTRA_TITLE is the file name the app suggested to the picker.
        return request.intent.getStringExtra(Intent.EXTRA_TITLE)!!
    }

    @Test
    fun theIncidentAndResultPacketsAreSavedToAPickedFileAndShared() {
        val screen = openReport("web-01")
        val incidentFile = ByteArrayOutputStream()
        screen.click("Сохранить пакет инцидента")
        // The suggested name is checked exactly, and the packet must contain the failure line.
        assertEquals("incident-inc-web01-nginx.txt", pick(screen, incidentFile))
        screen.waitForText("Инцидентный пакет сохранен в файл.")
        assertTrue(incidentFile.toString().contains("nginx.service failed"))
        screen.click("Поделиться пакетом инцидента")
        screen.waitForText("Пакет инцидента готов")
        // The shared stream must read the same text that the picked file received.
        assertEquals(incidentFile.toString(), read(sharedIntent().getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!))

        val resultFile = ByteArrayOutputStream()
        screen.click("Сохранить пакет результата")
        // Here only the result packet's contents are checked, not its suggested name.
        pick(screen, resultFile)
        screen.waitForText("Пакет результата сохранен в файл.")
        assertTrue(resultFile.toString().contains("restart_service blocked awaiting approval"))
        screen.click("Поделиться пакетом результата")
        screen.waitForText("Пакет результата готов")
        val send = sharedIntent()
        assertEquals("text/plain", send.type)
        assertEquals(resultFile.toString(), read(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!))
    }

    @Test
    fun aCancelledFilePickWritesNothing() {
        val screen = openReport("web-01")
        screen.click("Сохранить пакет инцидента")
        pick(screen, null)
        // A cancel leaves no file written and shows the cancellation message.
        screen.waitForText("Сохранение инцидентного пакета отменено.")
    }
}
