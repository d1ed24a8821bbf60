/*
 * Covers the activity log's footer in settings, reached through the gear as a user would. Helpers
 * find the log file in filesDir, the "Registro attività" switch, a log entry by url, and the
 * folder picker's request among activities started for a result. The tests check several
 * behaviours: switching on writes JSON entries carrying timestamp, session, version, place, action
 * and outcome, while switching off writes nothing. Condividi shares the file through the app's
 * content provider, and Elimina removes it after confirmation. An unreadable log is set aside and
 * replaced. Salva writes into a chosen document tree that is remembered until "Cambia cartella".
 */
package it.dortalin.nasosandownload

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ProviderInfo
import android.net.Uri
import android.provider.DocumentsContract
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.FornitoreDocumentiStub

// The log's footer on the settings screen, reached as the user does: the gear on the main screen.
@RunWith(RobolectricTestRunner::class)
class PiedeLogTest {
    /**
     * Launches PrincipaleActivity for each test. Its filesDir holds the log.
     */
    @get:Rule
    val regola = createAndroidComposeRule<PrincipaleActivity>()

    /**
     * The log file GestoreLog uses, built fresh on every call.
     */
    private fun filelog() = File(regola.activity.filesDir, GestoreLog.nomefilelog)

    /**
     * The switch is found as the toggleable node whose text contains "Registro attività".
     */
    private fun interruttore() = regola.onNode(isToggleable() and hasText("Registro attività", substring = true))

    /**
     * Runs before any interaction, so a notice left over from an earlier test cannot cover the
     * screen.
     */
    @Before
    fun prepara() {
        // Notices live in a global that outlasts a test in the same sandbox.
        gloavvisoattuale.value = null
    }

    /**
     * Resets the app's global state after every test.
     */
    @After
    fun fine() = azzerastatofnz()

    // The gear has neither text nor description: it is the clickable node without text on the
    // header's line, nearest to the left of the "?".
    private fun apriimpostazioni() {
        // The "?" bounds anchor the search for the gear.
        val aiuto = regola.onNodeWithText("?").fetchSemanticsNode().boundsInRoot
        // maxBy throws if no node passes the filter.
        val ingranaggio = regola.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .filter { n ->
                SemanticsProperties.Text !in n.config && n.boundsInRoot.right <= aiuto.left &&
                    abs(n.boundsInRoot.center.y - aiuto.center.y) < 1f
            }
            .maxBy { it.boundsInRoot.right }
        // The match is by semantics id, since the gear has no text to match.
        regola.onNode(SemanticsMatcher("ingranaggio") { it.id == ingranaggio.id }).performClick()
        regola.onNodeWithText("IMPOSTAZIONI").assertExists()
    }

    // The entry whose dettaglio is the url, or null while the file is missing or has no such entry.
    private fun vocedi(url: String): JSONObject? = try {
        // The log is a JSON array of objects, and the first object whose dettaglio equals url is
        // returned.
        val voci = JSONArray(filelog().readText())
        (0 until voci.length()).map { voci.getJSONObject(it) }.firstOrNull { it.optString("dettaglio") == url }
    } catch (_: Exception) {
        // A missing file or unparsable JSON gives null, so a waitUntil on this keeps polling.
        null
    }

    // The folder picker's request among the activities started for a result, or null.
    private fun richiestacartella() = generateSequence { shadowOf(regola.activity).nextStartedActivityForResult }
        .firstOrNull { it.intent.action == Intent.ACTION_OPEN_DOCUMENT_TREE }

    @Test
    fun registroAccesoScriveIlDownloadAggiunto() {
        // Every test reaches the footer through the gear.
        apriimpostazioni()
        // The switch starts off, and a single click turns it on.
        interruttore().assertIsOff().performClick().assertIsOn()
        // The nanoTime suffix makes the url unique, so vocedi finds only this test's entry.
        val url = "http://127.0.0.1:1/acceso-" + System.nanoTime()
        GestoreDownload.aggiungifnz(regola.activity, url)
        // aggiungifnz works on its own thread.
        regola.waitUntil(5_000) { vocedi(url) != null }
        val voce = vocedi(url)!!
        // data_ora starts with a date and time in the form yyyy-MM-ddTHH:mm:ss.
        assertTrue(voce.getString("data_ora").matches(Regex("""\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d.*""")))
        assertTrue(voce.getString("sessione").isNotEmpty())
        // The version logged matches versionefnz for this activity.
        assertEquals(versionefnz(regola.activity), voce.getString("versione"))
        assertEquals("Gestore", voce.getString("dove"))
        assertTrue(voce.getString("azione").startsWith("aggiunto "))
        assertEquals("OK", voce.getString("esito"))
    }

    @Test
    fun registroSpentoNonScriveNulla() {
        apriimpostazioni()
        // On then off: switching on leaves its own entry, switching off keeps the file as it is.
        interruttore().performClick().performClick().assertIsOff()
        // Snapshot taken after the switch is off, to compare against later.
        val prima = filelog().readText()
        val url = "http://127.0.0.1:1/spento-" + System.nanoTime()
        GestoreDownload.aggiungifnz(regola.activity, url)
        // esisteurlfnz waits on the lock the add holds, so once it sees the url the add is over.
        regola.waitUntil(5_000) { GestoreDownload.esisteurlfnz(url) }
        // The add left the log unchanged.
        assertEquals(prima, filelog().readText())
    }

    @Test
    fun condividiApreUnaSceltaConUnUriDelProvider() {
        apriimpostazioni()
        // Switching on writes the first entry, so there is a file to share.
        interruttore().performClick()
        regola.onNodeWithText("Condividi").performClick()
        // Drains the started intents until the chooser appears. The sequence ends at the first
        // null.
        val scelta = generateSequence { shadowOf(regola.activity).nextStartedActivity }
            .firstOrNull { it.action == Intent.ACTION_CHOOSER }
        assertNotNull(scelta)
        val invio = scelta!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The chooser wraps an ACTION_SEND intent.
        assertEquals(Intent.ACTION_SEND, invio.action)
        val uri = invio.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", uri.scheme)
        // The stream is a content URI from the app's own provider authority, not a file path.
        assertEquals("it.dortalin.nasosandownload.provider", uri.authority)
        // Reading through the provider returns exactly the file's contents.
        assertEquals(filelog().readText(),
            regola.activity.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() })
    }

    @Test
    fun eliminaDopoLaConfermaToglieIlFile() {
        apriimpostazioni()
        interruttore().performClick()
        // Switching on created the file.
        assertTrue(filelog().exists())
        regola.onNodeWithText("Elimina").performClick()
        // The file goes only after the dialog's "Elimina" is pressed.
        regola.onNode(hasText("Elimina") and hasAnyAncestor(isDialog())).performClick()
        assertFalse(filelog().exists())
        // Deleting also switches logging off, and Condividi disappears along with the file.
        interruttore().assertIsOff()
        regola.onNodeWithText("Condividi").assertDoesNotExist()
    }

    @Test
    fun registroIlleggibileMessoDaParteESegnalato() {
        // A file that does not parse as a JSON array.
        filelog().writeText("[{rotto")
        apriimpostazioni()
        // Switching on writes an entry: the unreadable file is set aside and a new one begins.
        interruttore().performClick()
        // The broken contents are moved unchanged to nomefiledanneggiato.
        assertEquals("[{rotto", File(regola.activity.filesDir, GestoreLog.nomefiledanneggiato).readText())
        // The new log holds only the entry written by switching on.
        assertEquals(1, JSONArray(filelog().readText()).length())
        // A notice containing "illeggibile" tells the user about it.
        regola.onNodeWithText("illeggibile", substring = true).assertIsDisplayed()
    }

    @Test
    fun salvaScriveNellaCartellaSceltaELaRicorda() {
        // DocumentsProvider.attachInfo refuses a provider without these, as Android does.
        val info = ProviderInfo().apply {
            authority = FornitoreDocumentiStub.autorita
            exported = true
            grantUriPermissions = true
            readPermission = Manifest.permission.MANAGE_DOCUMENTS
            writePermission = Manifest.permission.MANAGE_DOCUMENTS
        }
        // Registers the stub documents provider under its authority so the tree URI can be
        // resolved.
        Robolectric.buildContentProvider(FornitoreDocumentiStub::class.java).create(info)
        // A tree URI rooted at the stub's radice document.
        val albero = DocumentsContract.buildTreeDocumentUri(FornitoreDocumentiStub.autorita, FornitoreDocumentiStub.radice)
        apriimpostazioni()
        interruttore().performClick()

        // First save: the picker opens; the host answers with the tree.
        regola.onNodeWithText("Salva").performClick()
        // Fails here if pressing Salva did not launch the picker.
        val richiesta = richiestacartella()!!
        // Delivers the picker's answer to the activity as RESULT_OK carrying the tree.
        shadowOf(regola.activity).receiveResult(richiesta.intent, Activity.RESULT_OK, Intent().setData(albero))
        // Lets the activity handle the result and finish writing before the file is checked.
        regola.waitForIdle()
        // The stub stores documents under its folder, so the saved log sits at radice/<log name>.
        val salvato = File(FornitoreDocumentiStub.cartellafnz(regola.activity), "radice/${GestoreLog.nomefilelog}")
        assertEquals(filelog().readText(), salvato.readText())
        // The chosen tree is kept as the valid save location.
        assertEquals(albero, GestoreLog.percorsosalvataggiovalidofnz(regola.activity))
        regola.onNodeWithText("Registro salvato", substring = true).assertExists()
        // Dismisses the "Registro salvato" dialog.
        regola.onNodeWithText("OK").performClick()

        // The kept folder is used without asking; once forgotten, the next save asks again.
        salvato.delete()
        regola.onNodeWithText("Salva").performClick()
        // With a kept folder, no picker request is made.
        assertNull(richiestacartella())
        assertTrue(salvato.exists())
        regola.onNodeWithText("OK").performClick()
        // "Cambia cartella" forgets the folder, so the next Salva asks again.
        regola.onNodeWithText("Cambia cartella").performClick()
        regola.onNodeWithText("Salva").performClick()
        assertNotNull(richiestacartella())
    }
}
