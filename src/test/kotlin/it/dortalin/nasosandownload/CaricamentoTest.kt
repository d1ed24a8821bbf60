/*
 * Drives whole upload flows through the real UI. Each test starts a local ServerProva with a
 * SitoCreaLink on top, points the crea-link domain setting at it and installs two stub networks.
 * It then picks files or scans QR codes and waits for the engines to finish. Setup order matters:
 * the crypto provider and the FileProvider cache are prepared first, and the block size and
 * connection count are written before any upload starts. Checks compare the bytes the site
 * received with the source file, look at how the traffic split across Wi-Fi and mobile data, and
 * check what survives a simulated restart.
 */
package it.dortalin.nasosandownload

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.DueReti
import stubs.PontePc
import stubs.ScannerQr
import stubs.ServerProva
import stubs.Servizi
import stubs.SitoCreaLink
import stubs.cryptox25519coerentefnz

/**
 * Caricamenti verso un biglietto di SitoCreaLink: file scelto sul telefono (link del biglietto ->
 * selettore), file dal PC (QR -> PontePc), i pulsanti della carta con un riavvio in mezzo, e
 * ServizioCaricamento (notifica, "Pausa tutto", arresto da solo).
 */
@RunWith(RobolectricTestRunner::class)
// Schermo alto: la LazyColumn compone tutte le carte senza scorrere.
@Config(sdk = [35], qualifiers = "w411dp-h2400dp")
class CaricamentoTest {

    /**
     * The rule launches PrincipaleActivity for every test; riavviofnz recreates it through the
     * rule's scenario.
     */
    @get:Rule
    val regola = createAndroidComposeRule<PrincipaleActivity>()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private lateinit var server: ServerProva
    private lateinit var sito: SitoCreaLink
    /**
     * Every bridge a test starts is added here, so teardown stops it even when the test fails
     * midway.
     */
    private val ponti = ArrayList<PontePc>()
    /**
     * blocco is the upload block in bytes and matches the block size of 256 written in preparafnz.
     * For example, 12 * blocco + 777 bytes make 13 blocks, indices 0..12, and the last block holds
     * 777 bytes.
     */
    private val blocco = 256 * 1024

    /**
     * Holds the undo returned by cryptox25519coerentefnz. The no-op default keeps chiudifnz
     * working if preparafnz failed before assigning it.
     */
    private var ripristinaprovider: () -> Unit = {}

    @Before
    fun preparafnz() {
        // Chiavi X25519 da un solo provider, come sul telefono (vedi Avvio.kt).
        ripristinaprovider = cryptox25519coerentefnz()
        radicifileproviderfnz()
        Configurazione.scriviintfnz(app, Configurazione.chiavedimblocco, 256)
        Configurazione.scriviintfnz(app, Configurazione.chiaveconnessioni, 1)
        server = ServerProva().avviafnz()
        sito = SitoCreaLink(server).installafnz()
        Configurazione.scrivistringafnz(app, Configurazione.chiavedominiocrealink, server.baseurl)
        DueReti.installafnz(app)
    }

    @After
    fun chiudifnz() {
        // Teardown runs in reverse of setup. App services and singletons go first, then the stub
        // networks, bridges and server they used, and last the crypto provider and the
        // FileProvider cache.
        Servizi.fermatuttifnz()
        azzerastatofnz()
        DueReti.disinstallafnz()
        ponti.forEach { it.fermafnz() }
        server.fermafnz()
        ripristinaprovider()
        radicifileproviderfnz()
    }

    // Il file scelto si da' come content:// del FileProvider dell'app. FileProvider tiene in una
    // cache statica le radici calcolate la prima volta, ma ogni test di Robolectric ha una cartella
    // dati nuova: la cache si svuota prima e dopo.
    private fun radicifileproviderfnz() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    /**
     * Wraps the shared wait so that a timeout reports every upload's name, state, sent bytes and
     * message, plus the current notice.
     */
    private fun attendifnz(descrizione: String, condizione: () -> Boolean) = try {
        regola.attendiconservizifnz(descrizione, condizione)
    } catch (e: Throwable) {
        throw AssertionError("$descrizione: ${GestoreCaricamento.elenco.value.map { "${it.nomefile} ${it.stato} ${it.inviati} ${it.messaggio}" }} avviso ${gloavvisoattuale.value?.messaggio}", e)
    }

    /**
     * Matches by substring, so a longer text that contains the given one counts too; one matching
     * node on screen is enough.
     */
    private fun ce(testo: String) = regola.onAllNodesWithText(testo, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * first throws when no upload has that name, which fails the test at that point.
     */
    private fun voce(nome: String) = GestoreCaricamento.elenco.value.first { it.nomefile == nome }
    /**
     * onNode needs exactly one match, so a button text must be unique among clickable nodes when
     * it is pressed.
     */
    private fun premifnz(testo: String) = regola.onNode(hasText(testo) and hasClickAction()).performClick()

    // La carta mostra "In pausa" appena lo stato cambia, un attimo prima che il filo del motore
    // finisca: Riprendi in quell'attimo non riavvia nulla. Si aspetta che il filo sia finito.
    private fun riprendifnz(nome: String) {
        // Engine threads are named "ul-" followed by the upload id.
        val filo = "ul-" + voce(nome).id
        attendifnz("motore di $nome finito") { Thread.getAllStackTraces().keys.none { it.name == filo } }
        premifnz("Riprendi")
    }

    /** Un file che l'utente sceglie (fatto dal test). */
    private fun filefnz(nome: String, dati: ByteArray) = File(app.filesDir, nome).apply { writeBytes(dati) }

    /** Il link del biglietto nella barra, poi il file dal selettore che il link ha aperto. */
    private fun sceglifnz(link: String, file: File) {
        // The placeholder text identifies the add bar's text field.
        regola.onNode(hasSetTextAction() and hasText("Incolla o scrivi un link http o https")).performTextInput(link)
        // Of the nodes with the text Aggiungi, the one next to the QR button is chosen.
        regola.onNode(hasText("Aggiungi") and hasClickAction() and hasAnySibling(hasText("QR"))).performClick()
        val a = shadowOf(regola.activity)
        // A ticket link opens the document picker instead of starting a download; the test takes
        // that request and answers it itself.
        val avviata = a.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, avviata.intent.action)
        val uri = FileProvider.getUriForFile(app, "it.dortalin.nasosandownload.provider", file)
        regola.runOnUiThread {
            // The result is delivered on the UI thread, as a real picker result would be, with a
            // read grant on the URI.
            a.receiveResult(avviata.intent, Activity.RESULT_OK, Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        }
    }

    /** Il pulsante QR, poi lo scanner che "legge" il testo. */
    private fun qrfnz(testo: String) {
        regola.onNode(hasText("QR") and hasClickAction()).performClick()
        regola.runOnUiThread { assertTrue(ScannerQr.rispondifnz(regola.activity, testo)) }
    }

    @Test
    fun bigliettodaltelefono() {
        // Two connections and a 150 ms delay per block keep blocks in flight on both networks,
        // which the byte checks below rely on.
        Configurazione.scriviintfnz(app, Configurazione.chiaveconnessioni, 2)
        sito.ritardobloccoms = 150
        val b = sito.bigliettofnz("b7x", "t0k3n")
        // 12 * 262,144 + 777 = 3,146,505 bytes, which the site must store as exactly 13 blocks.
        val dati = Random(3).nextBytes(12 * blocco + 777)
        val f = filefnz("vacanze.mp4", dati)
        sceglifnz(sito.linkbigliettofnz(b), f)
        attendifnz("caricato") { ce("vacanze.mp4") && ce("Completato") }
        assertArrayEquals(dati, b.file)
        assertEquals("vacanze.mp4", b.nomefile)
        assertEquals((0..12).toSet(), b.blocchi.keys)
        val v = voce("vacanze.mp4")
        // Both networks must have carried data, and together exactly the file size, so no block
        // was counted twice.
        assertTrue("Wi-Fi ${v.bytewifi}, Dati ${v.bytedati}", v.bytewifi > 0 && v.bytedati > 0)
        assertEquals(dati.size.toLong(), v.bytewifi + v.bytedati)
        assertTrue(DueReti.wifi!!.bytesinviati.get() > 0 && DueReti.dati!!.bytesinviati.get() > 0)

        // Lo stesso biglietto di nuovo: il sito lo rifiuta (gia' usato) e il file resta quello.
        sceglifnz(sito.linkbigliettofnz(b), f)
        // Two entries are expected: the completed upload and the rejected one, which stays in the
        // list.
        attendifnz("rifiutato dal sito") { sito.rifiutati.isNotEmpty() && GestoreCaricamento.elenco.value.size == 2 }
        assertArrayEquals(dati, b.file)
        assertEquals(1, GestoreCaricamento.elenco.value.count { it.stato == StatoCaricamento.completato })
        // E finche' quel caricamento e' nell'elenco, l'app stessa non lo aggiunge una terza volta.
        sceglifnz(sito.linkbigliettofnz(b), f)
        attendifnz("rifiutato dall'app") { ce("Questo biglietto di invio è già nell'elenco.") }
        assertEquals(2, GestoreCaricamento.elenco.value.size)
    }

    /** Piu' di 24 blocchi del PC (la finestra di FontePonteFnz) confermati dal sito. */
    private fun oltrelafinestrafnz(nome: String) =
        attendifnz("$nome a meta'") { GestoreCaricamento.elenco.value.any { it.nomefile == nome && it.inviati >= 30L * 64 * 1024 } }

    @Test
    fun caricamentodalpc() {
        // Sito lento: la pausa cade a meta', e alla ripresa il PC rimanda i blocchi dal primo.
        sito.ritardobloccoms = 150
        val b = sito.bigliettofnz("pc1", "tpc1")
        // 48 * 65,536 + 99 = 3,145,827 bytes, which is 49 bridge blocks of 64 KiB, the last one 99
        // bytes long.
        val dati = Random(4).nextBytes(48 * 64 * 1024 + 99)
        val f = filefnz("progetto.zip", dati)
        val ponte = PontePc(f, "pc1", "tpc1").avviafnz().also { ponti += it }
        qrfnz(ponte.testoqrfnz())
        oltrelafinestrafnz("progetto.zip")
        premifnz("Pausa")
        attendifnz("in pausa") { voce("progetto.zip").stato == StatoCaricamento.pausa && ce("Riprendi") }
        riprendifnz("progetto.zip")
        attendifnz("dal pc") { ce("progetto.zip") && ce("Completato") }
        assertArrayEquals(dati, b.file)
        assertEquals(49, b.blocchi.size)
        // Two outcomes are awaited, one for each connection to the bridge; the second must report
        // all 49 blocks sent.
        attendifnz("ponte chiuso") { ponte.esiti.size == 2 }
        assertEquals("inviato 49 blocchi", ponte.esiti[1])

        // A plain https URL is not a bridge QR, so it must be refused with a notice, which is then
        // dismissed with OK.
        qrfnz("https://esempio.invalid/non-un-biglietto")
        attendifnz("qr non riconosciuto") { ce("QR non riconosciuto") }
        premifnz("OK")

        val altro = PontePc(f, "pc2", "tpc2", tokenponte = "giusto").avviafnz().also { ponti += it }
        // The QR text carries the bridge's real port but a token different from the one the bridge
        // expects.
        qrfnz("nspt:1:127.0.0.1:${altro.porta}:sbagliato")
        attendifnz("token diverso") { ce("Impossibile collegarsi al PC.") }
        // The failed entry is found by its empty file name.
        assertEquals(StatoCaricamento.errore, GestoreCaricamento.elenco.value.first { it.nomefile.isEmpty() }.stato)
        attendifnz("ponte rifiutato") { altro.esiti.isNotEmpty() }
        assertTrue(altro.esiti[0], altro.esiti[0].startsWith("chiusa prima della conferma"))
    }

    @Test
    fun pulsantieriavvio() {
        // 400 ms per block keeps each upload running long enough for the buttons to be pressed
        // mid-transfer.
        sito.ritardobloccoms = 400
        val via = sito.bigliettofnz("via", "t1")
        sceglifnz(sito.linkbigliettofnz(via), filefnz("scartato.bin", Random(5).nextBytes(8 * blocco)))
        attendifnz("in corso") { ce("scartato.bin") && ce("Pausa") }
        premifnz("Annulla")
        attendifnz("annullato") { GestoreCaricamento.elenco.value.isEmpty() }
        // After the cancel, the ticket has received no file at all.
        assertNull(via.file)

        // Rimosso mentre invia ancora: il motore si ferma e la voce non torna nell'archivio.
        val tolto = sito.bigliettofnz("tolto", "t0")
        sceglifnz(sito.linkbigliettofnz(tolto), filefnz("tolto.bin", Random(4).nextBytes(8 * blocco)))
        attendifnz("tolto in corso") { ce("tolto.bin") && ce("Pausa") }
        val id = voce("tolto.bin").id
        GestoreCaricamento.rimuovifnz(app, id)
        attendifnz("motore di tolto fermo") { Thread.getAllStackTraces().keys.none { it.name == "ul-$id" } }
        assertTrue(ArchivioCaricamento.caricatuttifnz(app).isEmpty())

        val b = sito.bigliettofnz("lungo", "t2")
        val dati = Random(6).nextBytes(16 * blocco + 5)
        sceglifnz(sito.linkbigliettofnz(b), filefnz("lungo.bin", dati))
        // Two blocks, 524,288 bytes, must be sent before the first pause.
        attendifnz("primi blocchi") { GestoreCaricamento.elenco.value.any { it.inviati >= 2L * blocco } }
        premifnz("Pausa")
        attendifnz("in pausa") { voce("lungo.bin").stato == StatoCaricamento.pausa && ce("Riprendi") }
        val fermi = voce("lungo.bin").inviati
        riprendifnz("lungo.bin")
        attendifnz("ripreso") { voce("lungo.bin").inviati > fermi }
        premifnz("Pausa")
        attendifnz("di nuovo in pausa") { voce("lungo.bin").stato == StatoCaricamento.pausa }

        // Riavvio: servizi e gestori come a processo nuovo, la voce torna dall'archivio.
        val confermati = ArchivioCaricamento.caricatuttifnz(app).single().completati
        val inviati = voce("lungo.bin").inviati
        val arrivi = HashMap(b.arrivi)
        // At least the two blocks seen before the first pause, and fewer than all 17 blocks, so
        // some work is left for after the restart.
        assertTrue("$confermati", confermati.cardinality() in 2..16)
        riavviofnz()
        attendifnz("dopo il riavvio") { ce("lungo.bin") && ce("Riprendi") }
        // The sent byte count is rebuilt from the archive and must equal the count before the
        // restart.
        assertEquals(inviati, voce("lungo.bin").inviati)
        premifnz("Riprendi")
        attendifnz("completato") { ce("Completato") }
        assertArrayEquals(dati, b.file)
        // I blocchi gia' confermati non sono stati rimandati.
        var i = confermati.nextSetBit(0)
        // Every block confirmed before the restart must have an unchanged arrival record, which
        // shows it was not sent again.
        while (i >= 0) { assertEquals("blocco $i", arrivi[i], b.arrivi[i]); i = confermati.nextSetBit(i + 1) }

        premifnz("Rimuovi")
        attendifnz("rimosso") { GestoreCaricamento.elenco.value.isEmpty() }
        assertTrue(ArchivioCaricamento.caricatuttifnz(app).isEmpty())

        // Dal PC, interrotto da un riavvio: torna in pausa con i byte dei blocchi confermati.
        val pc = sito.bigliettofnz("pc3", "tpc3")
        val datipc = Random(7).nextBytes(48 * 64 * 1024 + 99)
        val ponte = PontePc(filefnz("dalpc.bin", datipc), "pc3", "tpc3").avviafnz().also { ponti += it }
        qrfnz(ponte.testoqrfnz())
        oltrelafinestrafnz("dalpc.bin")
        riavviofnz()
        attendifnz("dal pc dopo il riavvio") { ce("dalpc.bin") && ce("Riprendi") }
        val salvati = ArchivioCaricamento.caricatuttifnz(app).single().completati
        // Each confirmed index i counts min(65,536, size - i * 65,536) bytes; index 48 gives 99
        // and every other index gives 65,536.
        val attesi = salvati.stream().mapToLong { minOf(64L * 1024, datipc.size - it * 64L * 1024) }.sum()
        // More blocks than the 24-block window, but not all 49.
        assertTrue("$salvati", salvati.cardinality() in 25..48)
        assertEquals(attesi, voce("dalpc.bin").inviati)
        premifnz("Riprendi")
        attendifnz("dal pc completato") { ce("Completato") }
        assertArrayEquals(datipc, pc.file)
    }

    /** Riavvio: servizi e gestori come a processo nuovo, le voci tornano dall'archivio. */
    private fun riavviofnz() {
        Servizi.fermatuttifnz()
        azzerastatofnz()
        // The managers are reinitialised from the archive before the Activity is recreated, so the
        // new screen finds the restored entries.
        GestoreDownload.inizializzafnz(app)
        GestoreCaricamento.inizializzafnz(app)
        regola.activityRule.scenario.recreate()
    }

    @Test
    fun servizionotificaepausatutto() {
        // 700 ms per block keeps both uploads busy long enough to read the speed from the
        // notification and to pause them before either finishes.
        sito.ritardobloccoms = 700
        for (n in listOf("uno", "due")) {
            val b = sito.bigliettofnz(n, "t-$n")
            sceglifnz(sito.linkbigliettofnz(b), filefnz("$n.bin", Random(n.hashCode()).nextBytes(12 * blocco)))
            attendifnz("$n aggiunto") { GestoreCaricamento.elenco.value.any { it.nomefile == "$n.bin" } }
        }
        var testo = ""
        attendifnz("velocita' nella notifica") {
            testo = Servizi.notifichefnz(app).firstOrNull { it.startsWith("Caricamento in corso: 2 | ") } ?: ""
            // Requires a nonzero total speed in KB/s or MB/s, followed after two spaces by the
            // Wi-Fi and mobile data speeds in brackets.
            Regex("""\| [1-9][\d,.]* [KM]B/s {2}\(Wi-Fi [\d,.]+ [KM]B/s \| Dati [\d,.]+ [KM]B/s\)""").containsMatchIn(testo)
        }
        val nm = app.getSystemService(NotificationManager::class.java)
        val notifica = shadowOf(nm).getNotification(ServizioCaricamento.idnotifica)
        // The notification's "Pausa tutto" action is fired directly through its PendingIntent.
        notifica.actions.single { it.title == "Pausa tutto" }.actionIntent.send()
        attendifnz("tutti in pausa") { GestoreCaricamento.elenco.value.all { it.stato == StatoCaricamento.pausa } }
        // Un avvio che arriva mentre il ticker ferma il servizio: resta acceso, poi si ferma da solo.
        val servizio = Servizi.serviziofnz(ServizioCaricamento::class.java)!!
        // Waits until the service has asked to stop itself, then sends a second "Pausa tutto" into
        // that gap.
        regola.waitUntil(10_000) { shadowOf(servizio).isStoppedBySelf }
        notifica.actions.single { it.title == "Pausa tutto" }.actionIntent.send()
        attendifnz("servizio fermo da solo") { Servizi.serviziofnz(ServizioCaricamento::class.java) == null }
        // No upload reached its full 12 blocks, so the pause took effect before any of them
        // finished.
        assertTrue(GestoreCaricamento.elenco.value.all { it.inviati < 12L * blocco })
    }
}
