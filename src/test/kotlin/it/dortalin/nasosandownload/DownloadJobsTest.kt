/*
 * Tests downloads through the activity the way a user would: servers without Range support,
 * redirects and 404s, pause, resume, cancel and remove, restart after the process dies, shared and
 * viewed links, the mobile data limit, the queue, and the foreground service with its
 * notification. preparafnz writes the settings and starts ServerProva. Each test then launches the
 * activity with aprifnz, adds links with aggiungifnz, and polls UI text, GestoreDownload.elenco
 * and the server registro through attendifnz. Held files block their block GETs on CountDownLatch
 * gates kept in cancelli, which chiudifnz opens during teardown. statoarchiviofnz parses the saved
 * stato_<id>.json files so completed blocks can be compared with the Range requests sent
 * afterwards.
 */
package it.dortalin.nasosandownload

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.BitSet
import java.util.concurrent.CountDownLatch
import kotlin.random.Random
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.DueReti
import stubs.ServerProva
import stubs.Servizi

/**
 * I download oltre a quello di DownloadTest, ognuno dalla PrincipaleActivity come la usa l'utente,
 * su file fatti qui e serviti da ServerProva sulle due reti di DueReti. Blocchi da 256 KiB, una
 * connessione per linea: con rallentamentoms un download dura abbastanza da fermarlo a meta'.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h2400dp")
class DownloadJobsTest {

    /**
     * This is an empty rule because aprifnz starts the activity through ActivityScenario, which
     * lets tests launch it with custom intents and relaunch it.
     */
    @get:Rule
    val regola = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private lateinit var server: ServerProva
    /**
     * Stays null until aprifnz runs. It is closed in chiudifnz and whenever a new launch replaces
     * it.
     */
    private var scena: ActivityScenario<PrincipaleActivity>? = null
    /**
     * Holds every gate created by trattenutofnz, so teardown can release handlers that are still
     * waiting.
     */
    private val cancelli = ArrayList<CountDownLatch>()
    /**
     * Bytes per block, matching the block setting of 256. It is used to size files and to turn
     * Range offsets into block indexes.
     */
    private val blocco = 256 * 1024

    @Before
    fun preparafnz() {
        Configurazione.scriviintfnz(app, Configurazione.chiavedimblocco, 256)
        Configurazione.scriviintfnz(app, Configurazione.chiaveconnessioni, 1)
        server = ServerProva().avviafnz()
        DueReti.installafnz(app)
    }

    /**
     * Teardown closes the activity, stops services, resets shared state and opens the gates, then
     * removes DueReti and stops the server. The gates are opened before the server stops, so held
     * handlers can return.
     */
    @After
    fun chiudifnz() {
        scena?.close()
        Servizi.fermatuttifnz()
        azzerastatofnz()
        cancelli.forEach { it.countDown() }
        DueReti.disinstallafnz()
        server.fermafnz()
    }

    // ------------------------------------------------------------ aiuti

    private fun aprifnz(i: Intent = Intent(app, PrincipaleActivity::class.java)) {
        // Closing the previous scenario first leaves only one activity running.
        scena?.close()
        scena = ActivityScenario.launch(i)
    }

    private fun attendifnz(descrizione: String, condizione: () -> Boolean) =
        regola.attendiconservizifnz(descrizione, condizione)

    /**
     * Counts matching nodes, using an exact match unless parte is true. Tests compare the count
     * with 0, 1 or more to tell cards apart.
     */
    private fun quantifnz(testo: String, parte: Boolean = false) =
        regola.onAllNodesWithText(testo, substring = parte).fetchSemanticsNodes().size

    /**
     * onNode requires exactly one match, so the click fails when the label is missing or appears
     * on several clickable nodes.
     */
    private fun toccafnz(testo: String) = regola.onNode(hasText(testo) and hasClickAction()).performClick()

    /**
     * The path is turned into a full server URL before it is typed.
     */
    private fun aggiungifnz(percorso: String) {
        regola.onNode(hasSetTextAction() and hasText("Incolla o scrivi un link http o https"))
            .performTextInput(server.urlfnz(percorso))
        regola.onNode(hasText("Aggiungi") and hasClickAction() and hasAnySibling(hasText("QR"))).performClick()
    }

    /**
     * Random is seeded with the size itself, so a given size always yields the same bytes. For
     * example, 300_000 bytes come from seed 300_000. The bytes are registered on the server and
     * returned for comparison.
     */
    private fun filefnz(percorso: String, n: Int, nome: String, conrange: Boolean = true): ByteArray =
        Random(n).nextBytes(n).also { server.registrafilefnz(percorso, it, nome, conrange) }

    /** Un file a Range i cui GET (non la sonda) aspettano il cancello. */
    private fun trattenutofnz(percorso: String, dati: ByteArray, nome: String): CountDownLatch {
        // The gate is added to cancelli so teardown can open it.
        val cancello = CountDownLatch(1).also { cancelli.add(it) }
        server.registragestorefnz(percorso) { ex ->
            if (ex.requestHeaders.getFirst("Range") != "bytes=0-0") cancello.await()
            ex.responseHeaders.set("Content-Disposition", "attachment; filename=\"$nome\"")
            // Serves dati with Range support by copying n bytes from offset p into buffer b.
            server.inviafnz(ex, dati.size.toLong(), true) { p, b, n -> System.arraycopy(dati, p.toInt(), b, 0, n) }
        }
        return cancello
    }

    /**
     * Returns null when no entry has that name.
     */
    private fun vocefnz(nome: String) = GestoreDownload.elenco.value.firstOrNull { it.nomefile == nome }

    /**
     * Any failure, such as a missing file or a null stream, yields null, so a deleted file
     * compares as null.
     */
    private fun leggifnz(uri: String): ByteArray? =
        runCatching { app.contentResolver.openInputStream(Uri.parse(uri))!!.use { it.readBytes() } }.getOrNull()

    /**
     * Returns true only if the query returns at least one row. A missing URI or a failing query
     * gives false.
     */
    private fun esistefnz(uri: String) =
        runCatching { app.contentResolver.query(Uri.parse(uri), null, null, null, null)!!.use { it.count > 0 } }
            .getOrDefault(false)

    /** Indici dei blocchi chiesti con Range dopo la riga [da] del registro (sonda esclusa). */
    private fun bloccichiestifnz(percorso: String, da: Int): Set<Int> =
        server.registro.drop(da).filter { it.startsWith("GET $percorso Range=") && !it.endsWith("=bytes=0-0") }
            .map { it.substringAfter("=bytes=").substringBefore('-').toInt() / blocco }.toSet()

    /**
     * BitSet.valueOf reads each long as 64 bits, low bit first, so bit i stands for block i. For
     * example, [5] means blocks 0 and 2.
     */
    private fun statoarchiviofnz(json: ByteArray): Pair<Int, BitSet> {
        val o = JSONObject(String(json))
        val a = o.getJSONArray("completati")
        return o.getInt("stato") to BitSet.valueOf(LongArray(a.length()) { a.getLong(it) })
    }

    /**
     * Converts the set bits into a set of block indexes.
     */
    private fun insiemefnz(b: BitSet): Set<Int> = b.stream().toArray().toSet()

    @Test
    fun senzarangereindirizzoe404fnz() {
        // 1,500,000 bytes are served without Range support.
        val dati = filefnz("/file/senzarange.bin", 1_500_000, "senzarange.bin", conrange = false)
        server.reindirizzafnz("/vai", "/file/senzarange.bin", 302)
        // A 100 ms delay keeps the download running long enough for the single-stream notice and
        // In corso to be seen together.
        server.rallentamentoms = 100
        aprifnz()
        aggiungifnz("/vai")
        // This path is not registered, so the server answers 404.
        aggiungifnz("/file/manca.bin")

        attendifnz("flusso unico annunciato") {
            quantifnz("Il server non supporta i download a parti: uso una sola rete.") == 1 && quantifnz("In corso") == 1
        }
        attendifnz("completato ed errore") { quantifnz("Completato") == 1 && quantifnz("Errore") == 1 }

        val v = vocefnz("senzarange.bin")!!
        assertFalse(v.supportarange)
        assertArrayEquals(dati, leggifnz(v.uri))
        // Una linea sola, una sola GET oltre alla sonda, arrivata dopo il reindirizzamento.
        assertEquals(0L, minOf(v.bytewifi, v.bytedati))
        assertEquals(dati.size.toLong(), v.bytewifi + v.bytedati)
        // The file path gets two requests: the probe and one full GET.
        assertEquals(2, server.richiestefnz("/file/senzarange.bin"))
        assertEquals(1, server.richiestefnz("/vai"))
        // Il 404: la carta in Errore con il codice del server e "Riprova".
        assertTrue(quantifnz("Il server ha risposto con errore 404", parte = true) == 1)
        assertEquals(1, quantifnz("Riprova"))
    }

    @Test
    fun pausariprendiannullarimuoviaprifnz() {
        // 16 blocks of 256 KiB, which is 4 MiB.
        val a = filefnz("/file/a.bin", 16 * blocco, "a.bin")
        server.rallentamentoms = 250
        aprifnz()
        aggiungifnz("/file/a.bin")
        // Pauses only after at least 4 blocks (1 MiB) have arrived.
        attendifnz("a meta'") { (vocefnz("a.bin")?.scaricati ?: 0) >= 4L * blocco }
        toccafnz("Pausa")
        val json = File(ArchivioDownload.cartellafnz(app), "stato_${vocefnz("a.bin")!!.id}.json")
        var fatti = BitSet()
        // Waits until the UI shows the pause and the saved file has stato pausa, and captures its
        // completed blocks.
        attendifnz("in pausa e salvato") {
            quantifnz("In pausa") == 1 && quantifnz("Riprendi") == 1 &&
                statoarchiviofnz(json.readBytes()).let { (s, b) -> fatti = b; s == StatoDownload.pausa }
        }
        // The pause happened midway: at least one block was saved, but not all 16.
        assertTrue("blocchi fatti: $fatti", fatti.cardinality() in 1..15)
        // Marks the registro position, so only requests sent after the resume are counted.
        val segno = server.registro.size
        server.rallentamentoms = 0
        toccafnz("Riprendi")
        attendifnz("a completato") { quantifnz("Completato") == 1 }
        val va = vocefnz("a.bin")!!
        assertArrayEquals(a, leggifnz(va.uri))
        // Ripresa: solo i blocchi mancanti.
        val ripresi = bloccichiestifnz("/file/a.bin", segno)
        assertTrue(ripresi.intersect(insiemefnz(fatti)).isEmpty())
        // The resumed and saved blocks do not overlap and together cover 0..15. For example, if
        // blocks 0–5 were saved, the resume asked for 6–15.
        assertEquals((0 until 16).toSet(), ripresi + insiemefnz(fatti))

        // Apri: un VIEW con l'uri del file.
        while (shadowOf(app).nextStartedActivity != null) {}
        toccafnz("Apri")
        val vista = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, vista.action)
        assertEquals(va.uri, vista.dataString)

        // Rimuovi con il file.
        toccafnz("Rimuovi")
        toccafnz("Elimina anche il file")
        attendifnz("a rimosso") { GestoreDownload.elenco.value.isEmpty() && quantifnz("a.bin") == 0 }
        // The file must be deleted along with the entry.
        assertFalse(esistefnz(va.uri))

        // Annulla (confermato) a meta': via la riga, il file parziale e lo stato salvato.
        filefnz("/file/b.bin", 16 * blocco, "b.bin")
        server.rallentamentoms = 250
        aggiungifnz("/file/b.bin")
        attendifnz("b in corso") { (vocefnz("b.bin")?.scaricati ?: 0) > 0 }
        val ub = vocefnz("b.bin")!!.uri
        // The partial file already exists while the download runs.
        assertTrue(esistefnz(ub))
        toccafnz("Annulla")
        toccafnz("Annulla e elimina")
        attendifnz("b annullato") { GestoreDownload.elenco.value.isEmpty() && quantifnz("b.bin") == 0 }
        assertFalse(esistefnz(ub))
        // Cancelling also removes the saved state from the archive.
        assertEquals(0, ArchivioDownload.caricatuttifnz(app).size)

        // Rimuovi solo dalla lista: il file resta.
        val c = filefnz("/file/c.bin", 300_000, "c.bin")
        server.rallentamentoms = 0
        aggiungifnz("/file/c.bin")
        attendifnz("c completato") { quantifnz("Completato") == 1 }
        val uc = vocefnz("c.bin")!!.uri
        toccafnz("Rimuovi")
        toccafnz("Solo dalla lista")
        attendifnz("c tolto") { GestoreDownload.elenco.value.isEmpty() }
        // The file is still readable after it is removed from the list only.
        assertArrayEquals(c, leggifnz(uc))

        // Rimosso mentre scarica ancora: il motore si ferma e la voce non torna nell'archivio.
        filefnz("/file/d.bin", 16 * blocco, "d.bin")
        server.rallentamentoms = 250
        aggiungifnz("/file/d.bin")
        attendifnz("d in corso") { (vocefnz("d.bin")?.scaricati ?: 0) > 0 }
        val id = vocefnz("d.bin")!!.id
        // Removes the entry directly through GestoreDownload while blocks are still arriving,
        // without going through the UI.
        GestoreDownload.rimuovifnz(app, id, true)
        attendifnz("motore di d fermo") { Thread.getAllStackTraces().keys.none { it.name == "dl-$id" } }
        // This is checked after the thread has ended, so a final save by the engine would appear
        // here.
        assertEquals(0, ArchivioDownload.caricatuttifnz(app).size)
    }

    @Test
    fun riavviofnz() {
        // 24 blocks of 256 KiB, which is 6 MiB.
        val dati = filefnz("/file/r.bin", 24 * blocco, "r.bin")
        server.rallentamentoms = 250
        aprifnz()
        aggiungifnz("/file/r.bin")
        attendifnz("in corso") { vocefnz("r.bin")?.stato == StatoDownload.incorso }
        val json = File(ArchivioDownload.cartellafnz(app), "stato_${vocefnz("r.bin")!!.id}.json")
        // Lo stato che un salvataggio periodico ha scritto a meta' download.
        var salvato = ByteArray(0)
        // Polls until a periodic save on disk shows incorso with at least 2 blocks, and keeps
        // those bytes.
        attendifnz("salvato a meta'") {
            salvato = json.readBytes()
            statoarchiviofnz(salvato).let { (s, b) -> s == StatoDownload.incorso && b.cardinality() >= 2 }
        }
        val fatti = statoarchiviofnz(salvato).second

        // Il processo muore: servizio e motori fermati, memoria svuotata, su disco lo stato di allora.
        scena!!.close()
        scena = null
        Servizi.fermatuttifnz()
        azzerastatofnz()
        // Rewrites the mid-download snapshot, because stopping the services may have saved newer
        // state. This way the restart sees the state from the moment of the simulated death.
        json.writeBytes(salvato)
        (app as DortaLinDownloadApp).onCreate()
        aprifnz()
        attendifnz("di nuovo in pausa") { quantifnz("In pausa") == 1 && quantifnz("Riprendi") == 1 }
        val v = vocefnz("r.bin")!!
        assertEquals(StatoDownload.pausa, v.stato)
        // Progress is restored from the saved blocks. For example, 3 blocks give 3 * 262144 =
        // 786432 bytes.
        assertEquals(fatti.cardinality() * blocco.toLong(), v.scaricati)

        val segno = server.registro.size
        server.rallentamentoms = 0
        toccafnz("Riprendi")
        attendifnz("completato") { quantifnz("Completato") == 1 }
        assertArrayEquals(dati, leggifnz(vocefnz("r.bin")!!.uri))
        // No block that was already saved is requested again.
        assertTrue(bloccichiestifnz("/file/r.bin", segno).intersect(insiemefnz(fatti)).isEmpty())
    }

    @Test
    fun condivisoeapertoconlappfnz() {
        // s.bin is held at its gate, so it is still unfinished when its link is opened again.
        trattenutofnz("/file/s.bin", Random(5).nextBytes(4 * blocco), "s.bin")
        val v = filefnz("/file/v.bin", 200_000, "v.bin")
        // Condiviso (SEND con testo intorno al link, chiuso da punteggiatura): l'app si apre e lo
        // aggiunge senza la punteggiatura.
        aprifnz(Intent(Intent.ACTION_SEND).setClass(app, PrincipaleActivity::class.java).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "guarda qui (${server.urlfnz("/file/s.bin")}), ciao"))
        // The shared text wraps the link in brackets with a trailing comma, yet s.bin must still
        // be found.
        attendifnz("s aggiunto") { quantifnz("Download aggiunto.") == 1 && vocefnz("s.bin") != null }
        toccafnz("OK")

        // Aperto con l'app (VIEW), per esempio da un browser.
        fun vedifnz(percorso: String) =
            aprifnz(Intent(Intent.ACTION_VIEW, Uri.parse(server.urlfnz(percorso))).setClass(app, PrincipaleActivity::class.java))
        // Each call relaunches the activity with a VIEW intent for the path.
        vedifnz("/file/v.bin")
        attendifnz("v scaricato") { quantifnz("Download aggiunto.") == 1 && vocefnz("v.bin")?.stato == StatoDownload.completato }
        assertArrayEquals(v, leggifnz(vocefnz("v.bin")!!.uri))
        toccafnz("OK")

        // Lo stesso link ancora (s non e' finito): rifiutato.
        vedifnz("/file/s.bin")
        attendifnz("rifiuto") { quantifnz("Questo link è già nell'elenco.") == 1 }
        // The duplicate adds no entry: there are still two entries and only one s.bin card.
        assertEquals(2, GestoreDownload.elenco.value.size)
        assertEquals(1, quantifnz("s.bin"))
        toccafnz("OK")
    }

    @Test
    fun limitedatimobilifnz() {
        // The limit is 1 under chiavelimitedownloadmb. The asserts below expect the data line to
        // stop between globytepermb and globytepermb + blocco bytes.
        Configurazione.scrivilongfnz(app, Configurazione.chiavelimitedownloadmb, 1)
        val dati = filefnz("/file/l.bin", 16 * blocco, "l.bin")
        server.rallentamentoms = 150
        // The month counter before the download, so that the increase can be measured.
        val mese = LimitiDati.bytesmesefnz(app)
        aprifnz()
        aggiungifnz("/file/l.bin")
        attendifnz("avviso del limite") {
            quantifnz("Limite dati mobili raggiunto: continuo solo con il Wi-Fi.") == 1 && quantifnz("In corso") == 1
        }
        attendifnz("completato") { quantifnz("Completato") == 1 }
        val v = vocefnz("l.bin")!!
        assertArrayEquals(dati, leggifnz(v.uri))
        // I Dati si fermano al limite (al piu' il blocco in corso lo supera), il resto e' Wi-Fi.
        assertTrue("dati: ${v.bytedati}", v.bytedati >= globytepermb && v.bytedati < globytepermb + blocco)
        assertEquals(dati.size.toLong(), v.bytewifi + v.bytedati)
        // Il contatore del mese cresce dei byte della linea dati, e il riepilogo lo mostra.
        val dopo = LimitiDati.bytesmesefnz(app)
        // The month counter grew by exactly this entry's data-line bytes.
        assertEquals(v.bytedati, dopo - mese)
        // The summary shows the formatted month total.
        assertEquals(1, quantifnz("Dati mobili usati questo mese: ${formatdimensionefnz(dopo)} su", parte = true))
    }

    @Test
    fun codadiquattrofnz() {
        // Three held files of 2 blocks each, whose gates are returned in order.
        val trattenuti = (1..3).map { trattenutofnz("/file/t$it.bin", Random(it).nextBytes(2 * blocco), "t$it.bin") }
        val q = filefnz("/file/q.bin", 300_000, "q.bin")
        aprifnz()
        for (i in 1..3) aggiungifnz("/file/t$i.bin")
        attendifnz("tre in corso") { quantifnz("In corso") == 3 }
        aggiungifnz("/file/q.bin")
        // The fourth download waits in the queue.
        attendifnz("quarto in coda") { quantifnz("In coda") == 1 }
        // A queued download sends no request at all, not even the probe.
        assertEquals(0, server.richiestefnz("/file/q.bin"))

        // t1 finisce: il quarto parte e finisce, t2 e t3 restano in corso.
        trattenuti[0].countDown()
        // Opening t1's gate frees a slot, so q starts and finishes.
        attendifnz("t1 e q completati") { quantifnz("Completato") == 2 && vocefnz("q.bin")?.stato == StatoDownload.completato }
        assertEquals(StatoDownload.completato, vocefnz("t1.bin")!!.stato)
        assertArrayEquals(q, leggifnz(vocefnz("q.bin")!!.uri))
        // t2 and t3 are still held at their gates.
        assertEquals(2, quantifnz("In corso"))
    }

    @Test
    fun servizioenotificafnz() {
        // Two files of 32 blocks plus 1 and 2 bytes respectively.
        for (i in 1..2) filefnz("/file/n$i.bin", 32 * blocco + i, "n$i.bin")
        // A 300 ms delay keeps both downloads running long enough to appear in the notification.
        server.rallentamentoms = 300
        aprifnz()
        aggiungifnz("/file/n1.bin")
        aggiungifnz("/file/n2.bin")
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Matches a total speed, two spaces, then the Wi-Fi and Dati speeds in brackets. Each
        // speed starts with a non-zero digit, so both lines must be moving.
        val velocita = Regex("""[1-9][\d,]* [KM]B/s {2}\(Wi-Fi [1-9][\d,]* [KM]B/s \| Dati [1-9][\d,]* [KM]B/s\)""")
        attendifnz("notifica con le velocita'") {
            nm.getNotification(ServizioDownload.idnotifica)?.let { Servizi.testonotificafnz(it) }
                ?.let { it.startsWith("Download in corso: 2 | ") && velocita.containsMatchIn(it) } == true
        }

        // "Pausa tutto", come lo manda la notifica.
        nm.getNotification(ServizioDownload.idnotifica).actions.single { it.title == "Pausa tutto" }.actionIntent.send()
        attendifnz("tutti in pausa") { quantifnz("In pausa") == 2 }
        // After the pause, no download is counted as active.
        assertEquals(0, GestoreDownload.attivifnz())
        // Un avvio che arriva mentre il ticker ferma il servizio: resta acceso, poi si ferma da solo.
        val servizio = Servizi.serviziofnz(ServizioDownload::class.java)!!
        // Waits until the service has called stopSelf.
        regola.waitUntil(10_000) { shadowOf(servizio).isStoppedBySelf }
        // A second Pausa tutto arrives while the service is stopping.
        nm.getNotification(ServizioDownload.idnotifica).actions.single { it.title == "Pausa tutto" }.actionIntent.send()
        // Niente di attivo: il servizio si ferma da solo e lascia le reti.
        attendifnz("servizio fermo") { Servizi.serviziofnz(ServizioDownload::class.java) == null }
        // The stopped service must no longer request the networks.
        assertFalse("reti ancora richieste", GestoreReti.attivofnz())
    }
}
