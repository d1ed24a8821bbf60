/*
 * Drives the main activity under Robolectric and Compose so it downloads CreaLink packages from a
 * SitoCreaLink running on ServerProva. preparafnz sets the block size, starts the server and site,
 * stores the server's base URL as the CreaLink domain and installs DueReti. Each test types a link
 * through aggiungifnz, polls UI text and the site's registro through attendifnz, and reads the
 * saved bytes back from MediaStore Downloads. The allaconfermafnz hook records what was on disk
 * when the confirmation arrived, which is compared later with the shared payload dati. chiudifnz
 * answers any waiting password prompt before it stops the services and the server.
 */
package it.dortalin.nasosandownload

import android.app.Application
import android.content.ContentUris
import android.provider.MediaStore
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.ConcurrentHashMap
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
import stubs.SitoCreaLink

/**
 * Pacchetti CreaLink (SitoCreaLink su ServerProva, dominio nelle impostazioni): il link
 * <dominio>/<pacchetto> scritto nella barra si scarica con il nome vero, lo SHA-256 di appinfo e'
 * verificato, appconferma arriva a file salvato; un pacchetto con password passa dalla finestra.
 */
@RunWith(RobolectricTestRunner::class)
// Schermo alto (la lista compone tutte le carte) e largo 320dp: oltre config_prefDialogWidth
// (320dp) ViewRootImpl misura una finestra WRAP_CONTENT a piu' passate e, sotto Robolectric, una
// Dialog di Compose con un campo di testo (la password) resta con misura in sospeso per sempre.
@Config(sdk = [35], qualifiers = "w320dp-h2400dp")
class CreaLinkTest {

    /**
     * Launches PrincipaleActivity for every test, and all node queries and waits go through this
     * rule.
     */
    @get:Rule
    val regola = createAndroidComposeRule<PrincipaleActivity>()

    /**
     * This is a getter, so it reads the current test's application context on every access instead
     * of caching it.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private lateinit var server: ServerProva
    private lateinit var sito: SitoCreaLink
    /**
     * Seed 7 makes the payload identical on every run. Its 3 * 256 * 1024 + 4321 = 790753 bytes
     * are three full 256 KiB blocks plus a 4321-byte tail.
     */
    private val dati = Random(7).nextBytes(3 * 256 * 1024 + 4321)

    @Before
    fun preparafnz() {
        // The settings are written before the server starts and before any link is added, so the
        // first download already sees them.
        Configurazione.scriviintfnz(app, Configurazione.chiavedimblocco, 256)
        server = ServerProva().avviafnz()
        // The site is installed on the server that was just started, so this line must follow
        // avviafnz.
        sito = SitoCreaLink(server).installafnz()
        // Links built by sito.linkfnz point under this base URL, so they fall under the configured
        // CreaLink domain.
        Configurazione.scrivistringafnz(app, Configurazione.chiavedominiocrealink, server.baseurl)
        DueReti.installafnz(app)
    }

    @After
    fun chiudifnz() {
        // Un motore fermo sulla richiesta della password la aspetterebbe per sempre.
        if (RichiestaPasswordCreaLink.corrente.value != null) RichiestaPasswordCreaLink.rispondifnz(null)
        Servizi.fermatuttifnz()
        azzerastatofnz()
        DueReti.disinstallafnz()
        server.fermafnz()
    }

    /**
     * Wraps the shared wait so that a timeout reports every entry's nomefile, stato and messaggio,
     * plus the site's registro.
     */
    private fun attendifnz(descrizione: String, condizione: () -> Boolean) = try {
        regola.attendiconservizifnz(descrizione, condizione)
    } catch (e: Throwable) {
        throw AssertionError("$descrizione: ${GestoreDownload.elenco.value.map { "${it.nomefile} ${it.stato} ${it.messaggio}" }} " +
            "sito ${sito.registro}", e)
    }

    /**
     * Returns a Boolean instead of asserting, so it can be polled inside attendifnz. A substring
     * match lets it find text inside longer messages.
     */
    private fun ce(testo: String) = regola.onAllNodesWithText(testo, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Finds the URL field by its placeholder, then clicks only the Aggiungi button that has the QR
     * button as a sibling.
     */
    private fun aggiungifnz(link: String) {
        regola.onNode(hasSetTextAction() and hasText("Incolla o scrivi un link http o https")).performTextInput(link)
        regola.onNode(hasText("Aggiungi") and hasClickAction() and hasAnySibling(hasText("QR"))).performClick()
    }

    /** I byte del file in Download con quel nome, se c'e' e non e' piu' in attesa (IS_PENDING 0). */
    private fun scaricatofnz(nome: String): ByteArray? {
        val cr = app.contentResolver
        // If several rows share the name, the first row's _ID is used. A null cursor or an empty
        // result makes the function return null.
        val id = cr.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Downloads._ID),
            MediaStore.Downloads.DISPLAY_NAME + "=? AND " + MediaStore.Downloads.IS_PENDING + "=0", arrayOf(nome), null)
            ?.use { c -> if (c.moveToFirst()) c.getLong(0) else null } ?: return null
        // Builds the content URI from the id and reads the whole file into memory.
        return cr.openInputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id))?.use { it.readBytes() }
    }

    /**
     * first throws NoSuchElementException when no entry has that file name.
     */
    private fun voce(nome: String) = GestoreDownload.elenco.value.first { it.nomefile == nome }

    @Test
    fun pacchettoscaricatoverificatoeconfermato() {
        // The package is single-use and carries the GDPR flag. The name and extension given here
        // become rapporto-annuale.csv.
        sito.pacchettofnz("rapporto7", dati, "rapporto-annuale", "csv", monouso = true, gdpr = true)
        // appinfo dichiara lo SHA-256 di altri byte: il file arriva ma non corrisponde.
        sito.pacchettofnz("guasto", dati.copyOf(50_000), "guasto", "bin", sha256 = SitoCreaLink.shafnz(dati))
        // This expired package has a 10-byte body and is expected to end with the expiry message.
        sito.pacchettofnz("vecchio", dati.copyOf(10), "vecchio", "txt", scaduto = true)
        // Al momento della conferma il file deve essere gia' salvato e pubblicato.
        val allaconferma = ConcurrentHashMap<String, ByteArray>()
        // Called when the site receives the confirmation. It stores the published file's bytes
        // under the package code, or stores nothing if the file is not readable yet.
        sito.allaconfermafnz = { codice -> scaricatofnz("rapporto-annuale.csv")?.let { allaconferma[codice] = it } }

        aggiungifnz(sito.linkfnz("rapporto7"))
        attendifnz("pacchetto scaricato") { ce("rapporto-annuale.csv") && ce("Completato") }
        assertEquals(StatoDownload.completato, voce("rapporto-annuale.csv").stato)
        assertArrayEquals(dati, scaricatofnz("rapporto-annuale.csv"))
        // The confirmation arrives after completion, so it is waited for separately.
        attendifnz("conferma") { "appconferma rapporto7" in sito.registro }
        assertArrayEquals("file non salvato quando e' arrivata la conferma", dati, allaconferma["rapporto7"])
        // Exactly one appconferma is expected, so a repeated confirmation would make the count 2.
        assertEquals(1, sito.registro.count { it == "appconferma rapporto7" })
        // Il flag GDPR (chiave "gdpr" di appinfo) e' arrivato alla voce.
        assertTrue(ArchivioDownload.caricatuttifnz(app).first { it.pacchettocrealink == "rapporto7" }.crealinkgdpr)

        // Monouso: dopo la conferma il pacchetto non c'e' piu'.
        aggiungifnz(sito.linkfnz("rapporto7"))
        attendifnz("monouso sparito") { ce("Il pacchetto rapporto7 non esiste") }

        aggiungifnz(sito.linkfnz("guasto"))
        // Only the first 50000 bytes are served, while appinfo declares the hash of the full dati,
        // so verification fails after the download.
        attendifnz("sha256 diverso") { ce("Verifica del file non riuscita") }
        val guasto = GestoreDownload.elenco.value.first { it.nomefile == "guasto.bin" }
        assertEquals(StatoDownload.errore, guasto.stato)
        // A failed verification must not send a confirmation.
        assertTrue(sito.registro.none { it == "appconferma guasto" })

        aggiungifnz(sito.linkfnz("vecchio"))
        attendifnz("scaduto") { ce("Il pacchetto vecchio e' scaduto.") }
        // The three errors are the vanished single-use package, the hash mismatch and the expired
        // package.
        assertEquals(3, GestoreDownload.elenco.value.count { it.stato == StatoDownload.errore })
    }

    @Test
    fun pacchettoconpassword() {
        sito.pacchettofnz("segreto", dati, "bilancio", "bin", password = "Aperto-42")
        // Limits matches to nodes inside a dialog, so the password field and buttons are not
        // confused with the main screen.
        val finestra = hasAnyAncestor(isDialog())
        fun scrivipasswordfnz(p: String) {
            regola.onNode(hasSetTextAction() and finestra).performTextInput(p)
                regola.onNode(hasText("Continua") and finestra).performClick()
        }

        aggiungifnz(sito.linkfnz("segreto"))
        attendifnz("richiesta password") { ce("Il pacchetto \"bilancio\" è protetto da password.") }
        // Cancelling the prompt leaves the entry paused, not in error, and sends no appsblocca
        // request.
        regola.onNode(hasText("Annulla") and finestra).performClick()
        attendifnz("in pausa") { ce("Download annullato: password non fornita.") && ce("Riprendi") }
        assertEquals(StatoDownload.pausa, voce("segreto").stato)
        assertTrue(sito.registro.none { it.startsWith("appsblocca") })

        // Riprendi solo a motore finito: un attimo prima la carta e' gia' in pausa ma il filo vive.
        val filo = "dl-" + voce("segreto").id
        // The engine thread is named "dl-" plus the entry id, so this polls all live threads until
        // none has that name.
        attendifnz("motore finito") { Thread.getAllStackTraces().keys.none { it.name == filo } }
        regola.onNode(hasText("Riprendi") and hasClickAction()).performClick()
        attendifnz("di nuovo la password") { ce("Password richiesta") }
        // The lower-case first letter is rejected, which makes the dialog ask again.
        scrivipasswordfnz("aperto-42")
        attendifnz("password errata") { ce("Password errata per il pacchetto segreto.") }
        scrivipasswordfnz("Aperto-42")
        attendifnz("scaricato") { ce("bilancio.bin") && ce("Completato") }
        assertArrayEquals(dati, scaricatofnz("bilancio.bin"))
        // Two unlock requests are expected: one for the wrong password and one for the right one.
        assertEquals(2, sito.registro.count { it == "appsblocca segreto" })
        attendifnz("conferma") { "appconferma segreto" in sito.registro }
    }
}
