/*
 * Checks the dashboard's CSV export of the fleet inventory: which groups, nodes and fields go in,
 * and the three ways out, namely the clipboard, a created document and a share sheet. Each path is
 * compared with the same CSV string, so the copied text, the saved bytes and the shared stream
 * must match exactly. No real document picker runs. Instead the test answers the activity's
 * request with a content URI backed by an in-memory stream registered on the shadow
 * ContentResolver.
 */
package app.healing

import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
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

/** The fleet inventory on the dashboard as CSV: the chosen fields and groups, copied, saved and shared. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InventoryExportTest {
    @get:Rule val app = StandInBridgeRule()
    private val bridge get() = app.bridge
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        pairWith(bridge)
    }

    /**
     * staging (2) is a group label with its node count, and waiting for it means the export card
     * has been drawn.
     */
    private fun start(): Screen = launchApp().also { it.waitForText("staging (2)") }

    /** The export's node chips repeat the server cards' names: the chip is the last such control. */
    private fun clickChip(screen: Screen, text: String) {
        // Scans the whole semantics tree for clickable nodes with a child whose Text matches the
        // label. It takes the last match, invokes its OnClick action directly, then idles the UI.
        screen.nodes().last { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && n.children.any { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == text } == true } }
            .config[SemanticsActions.OnClick].action!!.invoke()
        screen.idle()
    }

    /** Document pickers the app opened (it also asks for the notification permission). */
    private fun pickers(screen: Screen) = generateSequence { shadowOf(screen.activity).nextStartedActivityForResult }
        .filter { it.intent.action == Intent.ACTION_CREATE_DOCUMENT }

    @Test
    fun theChosenGroupsInventoryIsCopiedSavedAndSharedAsCsv() {
        val screen = start()
        // The group card (NodeGroupContent): all groups until one is picked, then the picked count.
        assertTrue(screen.has("Фильтр влияет только на CSV. По умолчанию выгружаются все ноды.") && screen.has("ВСЕ"))
        screen.click("staging (2)")
        screen.waitForText("Выбрано 1 группы для выгрузки.")
        // Tapping os and ram adds these two columns after name and ip, giving the four quoted
        // headers expected below.
        screen.click("os")
        screen.click("ram")
        screen.click("Копировать CSV")
        val csv = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // Every value is quoted, and rows are joined with \n with no trailing newline. Only
        // staging's two nodes appear, k8s-node-1 before mail-01.
        assertEquals(
            "\"имя\",\"ip\",\"os\",\"ram\"\n\"k8s-node-1\",\"10.30.0.5\",\"Rocky Linux 9.3\",\"62.5 GB\"\n\"mail-01\",\"10.30.0.9\",\"Debian GNU/Linux 11\",\"2.0 GB\"",
            csv,
        )
        screen.click("Сохранить CSV")
        val request = pickers(screen).first()
        assertEquals("inventory.csv", request.intent.getStringExtra(Intent.EXTRA_TITLE))
        val file = ByteArrayOutputStream()
        val uri = Uri.parse("content://picked.documents/inventory")
        shadowOf(context.contentResolver).registerOutputStream(uri, file)
        // Answering with RESULT_OK and the registered URI makes the app write the CSV into file.
        // The write may finish after this call returns, hence waitFor.
        shadowOf(screen.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        screen.waitFor("the CSV file") { file.toString() == csv }

        screen.click("Поделиться CSV")
        // The share goes through a chooser, so the real send intent is the EXTRA_INTENT inside it.
        val send = shadowOf(context as Application).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/csv", send.type)
        val shared = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // Reading back through the ContentResolver proves the shared URI serves exactly the copied
        // CSV.
        assertEquals(csv, context.contentResolver.openInputStream(shared)!!.reader().readText())
    }

    @Test
    fun theInventoryReportIsCollectedFromTheBridgeThenCopiedOrSaved() {
        val screen = start()
        screen.click("staging (2)")
        screen.click("ОТЧЁТ")
        screen.waitForText("Инвентаризация скопирована в буфер.")
        val report = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // The report holds a header line for mail-01 with its group and IP, and a kubelet log
        // line. web-01 must be left out.
        assertTrue(report.contains("== mail-01 (staging, 10.30.0.9)") && report.contains("Лог kubelet.service: W0501"))
        assertFalse(report.contains("web-01"))
        screen.click("Собрать inventory")
        // Collecting the full inventory ends in a picker titled inventory-full.csv. waitFor is
        // used because the collection completes after the click.
        screen.waitFor("the file picker") { pickers(screen).any { it.intent.getStringExtra(Intent.EXTRA_TITLE) == "inventory-full.csv" } }
    }

    @Test
    fun savingWithNoNodeChosenSaysSoAndOpensNoPicker() {
        val screen = start()
        // All nodes are included by default, so tapping each of the four node chips leaves none
        // chosen.
        listOf("web-01", "db-01", "k8s-node-1", "mail-01").forEach { clickChip(screen, it) }
        screen.click("Сохранить CSV")
        screen.waitForText("Нечего экспортировать: не выбрано ни одной ноды.")
        // count() drains the sequence, and zero means no create-document request was made.
        assertEquals(0, pickers(screen).count())
    }
}
