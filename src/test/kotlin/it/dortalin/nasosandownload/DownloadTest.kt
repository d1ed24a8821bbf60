/*
 * Downloads a seeded random file from a local ServerProva over the two simulated networks of
 * DueReti, starting the way a user does: typing the link into the add bar and pressing Aggiungi.
 * Setup sets the block size, starts and throttles the server, registers the file and installs the
 * networks. Teardown undoes these steps in reverse. The single test waits for the card to reach
 * "Completato". It then checks the GestoreDownload entry, the per-line byte counters, the count of
 * Range requests, the "Ricevuti" text on the card and the bytes stored in MediaStore.
 */
package it.dortalin.nasosandownload

import android.app.Application
import android.content.ContentUris
import android.provider.MediaStore
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.DueReti
import stubs.ServerProva
import stubs.Servizi

/**
 * Un link a ServerProva scritto nella barra di aggiunta si scarica a blocchi (Range)
 * sulle due linee; la carta arriva a "Completato", il file in Download ha esattamente i byte
 * serviti e "Ricevuti" mostra byte sia sul Wi-Fi sia sui Dati.
 */
@RunWith(RobolectricTestRunner::class)
// Schermo alto: la LazyColumn compone anche la carta del download senza scorrere.
@Config(sdk = [35], qualifiers = "w411dp-h2400dp")
class DownloadTest {

    /**
     * Launches PrincipaleActivity for each test, and its compose tree is what the finders below
     * search.
     */
    @get:Rule
    val regola = createAndroidComposeRule<PrincipaleActivity>()

    /**
     * A getter, so every use fetches the Application from ApplicationProvider again.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Assigned in preparafnz. chiudifnz stops it after every test.
     */
    private lateinit var server: ServerProva
    /**
     * The same path builds the link and counts the Range requests the server received.
     */
    private val percorso = "/file/dati-originali.bin"
    /**
     * Registered with the server next to the data, and expected as the entry's nomefile, as text
     * on the card and as DISPLAY_NAME in MediaStore.
     */
    private val nome = "prova-scaricata.bin"
    // 16 blocchi da 256 KiB piu' un pezzo: abbastanza perche' entrambe le linee ne prendano.
    private val dati = Random(20241216).nextBytes(16 * 256 * 1024 + 12_345)

    @Before
    fun preparafnz() {
        // A block size of 256, matching the 256 * 1024 block length that the Range-request count
        // below assumes.
        Configurazione.scriviintfnz(app, Configurazione.chiavedimblocco, 256)
        // avviafnz returns the started server, so the assignment and the start happen in one step.
        server = ServerProva().avviafnz()
        // ~1,5 MB/s per connessione: i blocchi durano abbastanza da tenere occupate le due linee.
        server.rallentamentoms = 40
        // Serves dati at percorso under the file name nome.
        server.registrafilefnz(percorso, dati, nome)
        // Installs the Wi-Fi and Dati networks whose bytericevuti counters the test reads.
        // disinstallafnz removes them in chiudifnz.
        DueReti.installafnz(app)
    }

    @After
    fun chiudifnz() {
        // Services stop first, then app state is reset, then the networks and the server go,
        // undoing preparafnz in reverse order.
        Servizi.fermatuttifnz()
        // Azzera.kt (src/test): ferma i motori e svuota i singleton dell'app per il test dopo.
        azzerastatofnz()
        DueReti.disinstallafnz()
        server.fermafnz()
    }

    /**
     * Pairs each wait with a description and passes both to the rule's attendiconservizifnz.
     */
    private fun attendifnz(descrizione: String, condizione: () -> Boolean) =
        regola.attendiconservizifnz(descrizione, condizione)

    @Test
    fun scaricasudueretifnz() {
        val link = server.urlfnz(percorso)
        // The add bar's field is the editable node that shows this placeholder text.
        regola.onNode(hasSetTextAction() and hasText("Incolla o scrivi un link http o https"))
            .performTextInput(link)
        // Requiring a "QR" sibling picks the add bar's button from any other clickable node that
        // reads "Aggiungi".
        regola.onNode(hasText("Aggiungi") and hasClickAction() and hasAnySibling(hasText("QR")))
            .performClick()

        // Both texts must be on screen, so a "Completato" shown for some other card does not end
        // the wait alone.
        attendifnz("download completato") {
            regola.onAllNodesWithText("Completato").fetchSemanticsNodes().isNotEmpty() &&
                regola.onAllNodesWithText(nome).fetchSemanticsNodes().isNotEmpty()
        }

        // first throws if no entry carries the name, which fails the test right here.
        val voce = GestoreDownload.elenco.value.first { it.nomefile == nome }
        assertEquals(StatoDownload.completato, voce.stato)
        // 16 × 262,144 + 12,345 = 4,206,649 bytes. That is 17 blocks, the last one 12,345 bytes
        // long, so the Range check below needs at least 1 + 17 = 18 requests.
        assertEquals(dati.size.toLong(), voce.totale)
        assertTrue(voce.supportarange)

        // Le due linee hanno portato blocchi, e ogni byte e' contato una volta sola.
        assertTrue("nessun byte sul Wi-Fi: ${voce.bytewifi}", voce.bytewifi > 0)
        assertTrue("nessun byte sui Dati: ${voce.bytedati}", voce.bytedati > 0)
        // The two counters add up exactly to the file size, so no block is missing or counted
        // twice.
        assertEquals(dati.size.toLong(), voce.bytewifi + voce.bytedati)
        // Il traffico e' passato davvero dalle due Network di Android.
        assertTrue(DueReti.wifi!!.bytericevuti.get() > 0)
        assertTrue(DueReti.dati!!.bytericevuti.get() > 0)
        // Sonda piu' almeno un GET a Range per blocco.
        assertTrue(server.richiesterangefnz(percorso) >= 1 + (dati.size + 256 * 1024 - 1) / (256 * 1024))

        // "Ricevuti" sulla carta, con le cifre per linea.
        regola.onAllNodesWithText("Ricevuti:").fetchSemanticsNodes().let { assertTrue(it.isNotEmpty()) }
        // The expected labels come from formatdimensionefnz applied to the entry's own counters.
        val testowifi = "Wi-Fi " + formatdimensionefnz(voce.bytewifi)
        val testodati = "Dati " + formatdimensionefnz(voce.bytedati)
        // The expected text doubles as the failure message.
        assertTrue(testowifi, regola.onAllNodesWithText(testowifi).fetchSemanticsNodes().isNotEmpty())
        assertTrue(testodati, regola.onAllNodesWithText(testodati).fetchSemanticsNodes().isNotEmpty())

        // Il file in Download (MediaStore) ha esattamente i byte serviti.
        val cr = app.contentResolver
        // Looks up the download by display name. The !! fails the test if the query returns no
        // cursor.
        val id = cr.query(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Downloads._ID),
            MediaStore.Downloads.DISPLAY_NAME + "=?", arrayOf(nome), null
        )!!.use { c ->
            assertTrue("$nome non e' in Download", c.moveToFirst())
            // Column 0 is _ID, the only column projected.
            c.getLong(0)
        }
        // Reads the stored file back through its content URI built from the _ID.
        val letti = cr.openInputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id))!!
            .use { it.readBytes() }
        // A byte-for-byte match with what the server sent.
        assertArrayEquals(dati, letti)
    }
}
