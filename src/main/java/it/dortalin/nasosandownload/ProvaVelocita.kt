package it.dortalin.nasosandownload

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.util.BitSet
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.flow.MutableStateFlow

/* Prova di velocità in download: scarica dal sito di prova del preset scelto
   e misura la velocità complessiva e quella per rete (indice 0 = Wi-Fi,
   indice 1 = dati). Fasi dello stato: 0 = inattiva, 1 = in corso,
   2 = fatta, 3 = fallita. */
object ProvaVelocita {

    val stato = MutableStateFlow(StatoProva(0, 0, 0.0, 0.0, 0.0, 0.0, ""))

    private var thread: Thread? = null
    @Volatile
    private var fermare = false
    /* Connessioni HTTP aperte in download: tracciate per consentire
       l'annullamento da un altro thread. */
    private val connessioni =
        Collections.synchronizedSet(HashSet<HttpURLConnection>())

    fun inesecuzionefnz(): Boolean = thread?.isAlive == true

    fun avviafnz(c: Context) {
        // A second start while the thread is alive is ignored.
        if (inesecuzionefnz()) return
        fermare = false
        // Only the application context is kept, so the worker thread holds no reference to the
        // caller's context.
        val app = c.applicationContext
        thread = Thread({ eseguifnz(app) }, "prova-velocita").also { it.start() }
    }

    fun annullafnz() {
        fermare = true
        /* Disconnette le connessioni aperte, così si interrompe anche una lettura bloccata. */
        val aperte = synchronized(connessioni) { ArrayList(connessioni) }
        // The set is copied under its lock and disconnected outside it, so the flow threads can
        // still add or remove entries while disconnect runs.
        for (conn in aperte) {
            try { conn.disconnect() } catch (e: Exception) {
            }
        }
    }

    private fun aggiornafnz(
        fase: Int,
        percentuale: Int,
        vcorrente: Double,
        vdownload: Double,
        vwifi: Double,
        vdati: Double,
        msg: String,
    ) {
        stato.value = StatoProva(fase, percentuale, vcorrente, vdownload, vwifi, vdati, msg)
    }

    /* Attesa a tick da 100 ms, interrotta appena viene richiesto l'annullamento. */
    fun attendifnz(millisecondi: Long, fermarefnz: () -> Boolean = { fermare }) {
        var rimasti = millisecondi
        while (rimasti > 0 && !fermarefnz()) {
            // The sleep runs in slices of at most 100 ms so a cancel is noticed quickly; 350 ms
            // becomes 100, 100, 100 and 50.
            val tick = if (rimasti > 100) 100L else rimasti
            try {
                Thread.sleep(tick)
            } catch (e: InterruptedException) {
                // An interrupt ends the wait early without restoring the interrupt flag.
                return
            }
            rimasti -= tick
        }
    }

    private fun eseguifnz(c: Context) {
        val tagliatestmb = Configurazione.tagliatestmbfnz(c)
        val tagliatest = tagliatestmb * globytepermb
        val preset = PresetVelocita.elencofnz()[Configurazione.presettestfnz(c)]
        val token = Configurazione.tokentestfnz(c)
        val dimblocco = Configurazione.dimbloccokbfnz(c) * 1024
        val indirizzo = PresetVelocita.indirizzodownloadfnz(c, preset, tagliatestmb)

        eseguiprovafnz(c, "ProvaVelocita", "download", "D", preset, tagliatestmb, { fermare }, ::aggiornafnz) {
                totalescaricato, bytesrete, misuratore ->
            /* Con i range il download va a blocchi sulla coda, altrimenti un flusso intero per linea. */
            if (preset.rangesi)
                eseguiacodafnz(
                    c, indirizzo, tagliatest, dimblocco, token, totalescaricato,
                    bytesrete, BitSet(), misuratore)
            else
                eseguiflussointerofnz(
                    c, tagliatest, totalescaricato, bytesrete, misuratore, { fermare },
                    { id -> flussosingolofnz(c, id, indirizzo, tagliatest, token, totalescaricato, bytesrete) },
                    { perc -> aggiornafnz(1, perc, misuratore.vtotalefnz(), 0.0, misuratore.vwifi, misuratore.vdati, "") })
        }
    }

    /* Corpo comune della prova D e della prova U (ProvaVelocitaInvio): controllo del sito, attesa
       della rete, trasferimento ed esito. dove e' il nome nel log, verso "download" o "upload" nei
       messaggi, sigla D o U nel log; trasferiscifnz riceve i contatori e ritorna l'esito. */
    internal fun eseguiprovafnz(
        c: Context,
        dove: String,
        verso: String,
        sigla: String,
        preset: PresetTest,
        tagliatestmb: Long,
        fermarefnz: () -> Boolean,
        aggiornafnz: (Int, Int, Double, Double, Double, Double, String) -> Unit,
        trasferiscifnz: (AtomicLong, Array<AtomicLong>, Misuratore) -> Int,
    ) {
        val tagliatest = tagliatestmb * globytepermb
        val sito = PresetVelocita.sitofnz(c, preset)
        if (sito.isEmpty()) {
            aggiornafnz(
                3, 0, 0.0, 0.0, 0.0, 0.0,
                "Indirizzo del sito di prova \"${preset.nome}\" non inserito: " +
                    "scrivilo nel campo Sito test."
            )
            return
        }
        // The network manager is started only if it was not already active, and the finally block
        // stops it only in that case.
        val giaattivo = GestoreReti.attivofnz()
        if (!giaattivo) GestoreReti.avviafnz(c)
        try {
            aggiornafnz(1, 0, 0.0, 0.0, 0.0, 0.0, "")
            /* La prova parte solo quando la rete è pronta. */
            GestoreReti.attendiretefnz(fermarefnz, { attendifnz(it, fermarefnz) })
            GestoreLog.scrivilogfnz(c, dove, "avvio", "INFO",
                GestoreReti.elencoreteandroidfnz(c))

            val trasferiti = AtomicLong(0)
            val bytesrete = arrayOf(AtomicLong(0), AtomicLong(0))
            val misuratore = Misuratore()
            val inizio = System.currentTimeMillis()

            val esito = trasferiscifnz(trasferiti, bytesrete, misuratore)

            // A cancel resets the phase to 0 (inactive) instead of reporting a failure.
            if (fermarefnz()) {
                aggiornafnz(0, 0, 0.0, 0.0, 0.0, 0.0, "")
                return
            }
            if (esito != EsitoCodaBlocchi.completato) {
                val msg = GestoreReti.causacompletafnz(
                    c, "Prova $verso non riuscita " +
                        "(nessun flusso ha completato $tagliatestmb MB)")
                GestoreLog.scrivilogfnz(c, dove, "fallita", "ERRORE", msg)
                aggiornafnz(3, 0, 0.0, 0.0, 0.0, 0.0, msg)
                return
            }
            // The time starts after the network wait, so it covers only the transfer.
            val dtot = (System.currentTimeMillis() - inizio) / 1000.0
            if (trasferiti.get() <= 0 || dtot <= 0.0) {
                aggiornafnz(3, 0, 0.0, 0.0, 0.0, 0.0,
                    "${verso.replaceFirstChar(Char::titlecase)} troppo breve per misurare.")
            } else {
                /* Velocità in byte al secondo sul tempo totale della prova. */
                val vcomplessiva = trasferiti.get() / dtot
                val vwifi = bytesrete[0].get() / dtot
                val vdati = bytesrete[1].get() / dtot
                // The final state carries 0.0 as the live speed; only the progress updates fill it.
                aggiornafnz(2, 100, 0.0, vcomplessiva, vwifi, vdati, "")
                GestoreLog.scrivilogfnz(c, dove, "fatto", "OK",
                    "$sigla=${vcomplessiva.toLong()}B/s taglia=$tagliatest")
            }
        } catch (e: Exception) {
            // Errors raised while cancelling, such as a read or write broken by disconnect, count
            // as a cancel.
            if (fermarefnz()) {
                aggiornafnz(0, 0, 0.0, 0.0, 0.0, 0.0, "")
            } else {
                val msg = GestoreReti.causacompletafnz(
                    c, "Prova non riuscita: ${e.javaClass.simpleName} ${e.message ?: ""}")
                aggiornafnz(3, 0, 0.0, 0.0, 0.0, 0.0, msg)
                GestoreLog.scrivilogfnz(c, dove, "eccezione", "ERRORE", e.toString())
            }
        } finally {
            if (!giaattivo) GestoreReti.fermafnz(c)
        }
    }

    /* Download a blocchi con range sul motore a coda; i dati ricevuti vengono scartati. */
    private fun eseguiacodafnz(
        c: Context,
        indirizzo: String,
        taglia: Long,
        dimblocco: Int,
        token: String,
        scaricati: AtomicLong,
        bytesrete: Array<AtomicLong>,
        completati: BitSet,
        misuratore: Misuratore,
    ): Int = MotoreCodaBlocchiFnz(
        c, indirizzo, taglia, dimblocco, SinkScartoFnz(), scaricati, bytesrete, completati,
        connessioni, { fermare }, { true }, { Configurazione.connessionifnz(c) },
        glotimeoutstallosec, { attendifnz(it) },
        impostaintestazionifnz = { conn ->
            if (token.isNotEmpty()) {
                conn.setRequestProperty("X-Test-Token", token)
            }
            conn.setRequestProperty("Cache-Control", "no-store")
        },
        ongirofnz = {
            misuratore.campionafnz(bytesrete[0].get(), bytesrete[1].get(), System.currentTimeMillis())
            val perc = if (taglia > 0) (scaricati.get() * 100L / taglia).toInt().coerceIn(0, 100) else 0
            aggiornafnz(1, perc, misuratore.vtotalefnz(), 0.0, misuratore.vwifi, misuratore.vdati, "")
        },
    ).eseguifnz()

    /* Un flusso intero per ogni linea disponibile; la prova riesce se almeno un flusso completa.
       Serve anche a ProvaVelocitaInvio: flussofnz trasferisce sulla linea id, avanzamentofnz
       riceve la percentuale a ogni giro. */
    internal fun eseguiflussointerofnz(
        c: Context,
        taglia: Long,
        scaricati: AtomicLong,
        bytesrete: Array<AtomicLong>,
        misuratore: Misuratore,
        fermarefnz: () -> Boolean,
        flussofnz: (Int) -> Boolean,
        avanzamentofnz: (Int) -> Unit,
    ): Int {
        val esiti = ConcurrentHashMap<Int, Boolean>()
        val flussi = ArrayList<Thread>()
        for (id in GestoreReti.idlineefnz(c)) {
            val flusso = Thread({
                esiti[id] = flussofnz(id)
            }, "pv-flusso-$id")
            flussi.add(flusso)
            flusso.start()
        }
        // With no lines there is nothing to run, and the result is reported as a failure.
        if (flussi.isEmpty()) return EsitoCodaBlocchi.fermato
        while (flussi.any { it.isAlive }) {
            if (fermarefnz()) break
            misuratore.campionafnz(bytesrete[0].get(), bytesrete[1].get(), System.currentTimeMillis())
            // Every flow downloads the full taglia, so with 2 lines of 100 MB each, 100 MB
            // received shows 50%.
            val totale = flussi.size * taglia
            val perc = if (totale > 0) (scaricati.get() * 100L / totale).toInt().coerceIn(0, 100) else 0
            avanzamentofnz(perc)
            attendifnz(500, fermarefnz)
        }
        for (flusso in flussi) {
            try {
                // The wait is bounded, so after a cancel some flows may still be running when this
                // returns.
                flusso.join(5000)
            } catch (e: InterruptedException) {
            }
        }
        if (fermarefnz()) return EsitoCodaBlocchi.fermato
        // One completed flow is enough; the others may have failed.
        return if (esiti.values.any { it }) EsitoCodaBlocchi.completato else EsitoCodaBlocchi.fermato
    }

    /* Accesso negato (401/403) sulla linea id: dettaglio nel log, errore della linea e avviso
       all'utente. Usata anche da ProvaVelocitaInvio, con il suo nome in dove. */
    internal fun rifiutofnz(
        c: Context,
        dove: String,
        id: Int,
        codice: Int,
        connessione: HttpURLConnection,
        indirizzo: String,
        taglia: Long,
    ) {
        GestoreLog.scrivilogfnz(c, dove, "flusso $id", "WARN",
            "accesso negato $codice | " +
                SondaServer.dettaglirifiutofnz(c, connessione, id, indirizzo, taglia))
        GestoreReti.registraerrorefnz(c, id, "flusso", null,
            "accesso negato dal server ($codice)")
        mostraavvisofnz(SondaServer.messaggiorifiutofnz(c, codice, id),
            CategoriaAvviso.avviso, "Test non disponibile")
    }

    /* Scarica la taglia richiesta sulla linea id, riprovando dopo gli errori
       fino a glotentativimax tentativi consecutivi. */
    private fun flussosingolofnz(
        c: Context,
        id: Int,
        indirizzo: String,
        taglia: Long,
        token: String,
        scaricati: AtomicLong,
        bytesrete: Array<AtomicLong>,
    ): Boolean {
        var tentativi = 0
        var ricevuti = 0L
        while (!fermare) {
            val rete = GestoreReti.reteperbindfnz(c, id)
            // Each attempt asks for what is still missing; with taglia 100 MB and 30 MB already
            // received, the limit becomes 70 MB.
            val richiesta = Pair(indirizzo, taglia - ricevuti)
            var conn: HttpURLConnection? = null
            var letti = 0L
            try {
                val connessione = SondaServer.apriconnessionefnz(rete, richiesta.first)
                conn = connessione
                if (token.isNotEmpty()) {
                    connessione.setRequestProperty("X-Test-Token", token)
                }
                connessione.setRequestProperty("Cache-Control", "no-store")
                // Registered before responseCode so that annullafnz can disconnect a connection
                // still blocked on connect or response.
                synchronized(connessioni) { connessioni.add(connessione) }
                // Checked again after registering because a cancel that ran just before the add
                // would have missed this connection.
                if (fermare) return false
                val codice = connessione.responseCode
                // Access denied ends this flow at once, with no retry.
                if (codice == 401 || codice == 403) {
                    rifiutofnz(c, "ProvaVelocita", id, codice, connessione, richiesta.first, richiesta.second)
                    return false
                }
                // Any other code throws, which falls into the retry path below.
                if (codice != 200 && codice != 206) {
                    GestoreLog.scrivilogfnz(c, "ProvaVelocita", "flusso $id", "WARN", "risposta $codice")
                    throw IOException("risposta del server $codice (indirizzo ${richiesta.first})")
                }
                val input = connessione.inputStream
                val buffer = ByteArray(65536)
                while (true) {
                    if (fermare) return false
                    val letto = input.read(buffer)
                    if (letto < 0) break
                    letti += letto
                    scaricati.addAndGet(letto.toLong())
                    // id also indexes bytesrete, so line ids must be 0 (Wi-Fi) or 1 (dati).
                    bytesrete[id].addAndGet(letto.toLong())
                    // The last read can overshoot the limit by up to one buffer, and those bytes
                    // are still counted.
                    if (letti >= richiesta.second) break
                }
                ricevuti += letti
                // Stream closed before the full size: one that brought bytes asks again for the
                // rest, an empty one is a failed attempt.
                if (ricevuti < taglia) {
                    if (letti == 0L) throw IOException("flusso chiuso prima della taglia (indirizzo ${richiesta.first})")
                    tentativi = 0
                    continue
                }
                return true
            } catch (e: Exception) {
                /* I byte del tentativo fallito non contano. */
                scaricati.addAndGet(-letti)
                // ricevuti is not increased on failure, so the next attempt requests the same
                // remaining amount again.
                bytesrete[id].addAndGet(-letti)
                if (!fermare) {
                    GestoreReti.registraerrorefnz(c, id, "flusso", e, "")
                }
                tentativi++
                if (tentativi >= glotentativimax) return false
                // The pause grows linearly: one, two, then three times glopausaretryms after the
                // first, second and third consecutive failures.
                attendifnz(glopausaretryms * tentativi)
            } finally {
                // Copied to a local value so the null check holds while the connection is removed
                // and closed.
                val aperta = conn
                if (aperta != null) {
                    synchronized(connessioni) { connessioni.remove(aperta) }
                    try { aperta.disconnect() } catch (e: Exception) {
                    }
                }
            }
        }
        return false
    }
}
