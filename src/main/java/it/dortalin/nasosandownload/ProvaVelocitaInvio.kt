/*
 * Runs the upload speed test on its own thread. avviafnz starts eseguifnz, which reads the stored
 * size, preset and token once. It then hands ProvaVelocita.eseguiprovafnz and
 * eseguiflussointerofnz a flow function that posts the whole size over one network line. Progress
 * and results go to the stato flow through aggiornafnz, which replaces the whole state each time.
 * The fermare flag and the set of open connections are shared between the UI thread and the
 * workers, so annullafnz can stop the loops and cut writes that are blocked.
 */
package it.dortalin.nasosandownload

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.flow.MutableStateFlow

/* Prova di velocità in upload, gemella di ProvaVelocita: invia a up.php del preset scelto la
   taglia scelta, un flusso intero per linea, e misura la velocità complessiva e quella per rete
   (indice 0 = Wi-Fi, indice 1 = dati). Stesse impostazioni della prova D (preset, sito, token,
   taglia). Fasi dello stato: 0 = inattiva, 1 = in corso, 2 = fatta, 3 = fallita. */
object ProvaVelocitaInvio {

    val stato = MutableStateFlow(StatoProvaInvio(0, 0, 0.0, 0.0, 0.0, 0.0, ""))

    private var thread: Thread? = null
    /**
     * It is volatile because annullafnz writes it from the UI thread while the test threads poll
     * it between writes and retries.
     */
    @Volatile
    private var fermare = false
    /* Connessioni HTTP aperte in upload: tracciate per consentire l'annullamento da un altro
       thread, anche con una scrittura bloccata. */
    private val connessioni =
        Collections.synchronizedSet(HashSet<HttpURLConnection>())

    fun inesecuzionefnz(): Boolean = thread?.isAlive == true

    fun avviafnz(c: Context) {
        // A second start while the thread is alive is ignored, as in ProvaVelocita.
        if (inesecuzionefnz()) return
        // The flag is cleared before the new thread starts; otherwise a cancel left over from the
        // last run would end this one at once.
        fermare = false
        // Only the application context goes to the thread, so a long test does not hold on to the
        // caller's Context.
        val app = c.applicationContext
        thread = Thread({ eseguifnz(app) }, "prova-velocita-invio").also { it.start() }
    }

    fun annullafnz() {
        fermare = true
        // The set is copied under its lock and disconnected outside it. The worker's finally block
        // can then remove entries meanwhile without a concurrent-modification failure.
        val aperte = synchronized(connessioni) { ArrayList(connessioni) }
        for (conn in aperte) {
            try { conn.disconnect() } catch (e: Exception) {
            }
        }
    }

    private fun aggiornafnz(
        fase: Int,
        percentuale: Int,
        vcorrente: Double,
        vupload: Double,
        vwifi: Double,
        vdati: Double,
        msg: String,
    ) {
        stato.value = StatoProvaInvio(fase, percentuale, vcorrente, vupload, vwifi, vdati, msg)
    }

    private fun attendifnz(millisecondi: Long) = ProvaVelocita.attendifnz(millisecondi) { fermare }

    private fun eseguifnz(c: Context) {
        val tagliatestmb = Configurazione.tagliatestmbfnz(c)
        val tagliatest = tagliatestmb * globytepermb
        // The stored preset index must fall within elencofnz(), or this lookup throws before the
        // test starts.
        val preset = PresetVelocita.elencofnz()[Configurazione.presettestfnz(c)]
        val token = Configurazione.tokentestfnz(c)
        val indirizzo = PresetVelocita.indirizzouploadfnz(c, preset)

        ProvaVelocita.eseguiprovafnz(c, "ProvaVelocitaInvio", "upload", "U", preset, tagliatestmb, { fermare }, ::aggiornafnz) {
                totaleinviato, bytesrete, misuratore ->
            ProvaVelocita.eseguiflussointerofnz(
                c, tagliatest, totaleinviato, bytesrete, misuratore, { fermare },
                { id -> flussoinviofnz(c, id, indirizzo, tagliatest, token, totaleinviato, bytesrete) },
                { perc -> aggiornafnz(1, perc, misuratore.vtotalefnz(), 0.0, misuratore.vwifi, misuratore.vdati, "") })
        }
    }


    /* Invia la taglia richiesta con un POST sulla linea id, riprovando dopo gli errori fino a
       glotentativimax tentativi consecutivi. I byte contano mentre vengono scritti. */
    private fun flussoinviofnz(
        c: Context,
        id: Int,
        indirizzo: String,
        taglia: Long,
        token: String,
        inviati: AtomicLong,
        bytesrete: Array<AtomicLong>,
    ): Boolean {
        // Counts failed attempts. A success returns at once, so reaching glotentativimax means
        // that many failures in a row.
        var tentativi = 0
        // The body content does not matter to up.php; zeros are sent.
        val buffer = ByteArray(65536)
        while (!fermare) {
            val rete = GestoreReti.reteperbindfnz(c, id)
            var conn: HttpURLConnection? = null
            var scritti = 0L
            try {
                val connessione = SondaServer.apriconnessionefnz(rete, indirizzo)
                conn = connessione
                connessione.requestMethod = "POST"
                connessione.doOutput = true
                // Fixed length streams the body: without it HttpURLConnection keeps the whole
                // body in memory before sending it.
                connessione.setFixedLengthStreamingMode(taglia)
                connessione.setRequestProperty("Content-Type", "application/octet-stream")
                if (token.isNotEmpty()) {
                    connessione.setRequestProperty("X-Test-Token", token)
                }
                connessione.setRequestProperty("Cache-Control", "no-store")
                // Registered before connecting so that annullafnz can disconnect it at any point.
                synchronized(connessioni) { connessioni.add(connessione) }
                // This is checked after registering, so a cancel that ran before the add, and so
                // missed this connection, still stops the flow.
                if (fermare) return false
                val output = connessione.outputStream
                while (scritti < taglia) {
                    if (fermare) return false
                    // The last chunk is the remainder: for 1_000_000_000 bytes, 15258 full
                    // 65536-byte chunks leave a final one of 51712.
                    val pezzo = minOf(buffer.size.toLong(), taglia - scritti).toInt()
                    output.write(buffer, 0, pezzo)
                    scritti += pezzo
                    inviati.addAndGet(pezzo.toLong())
                    // id also indexes bytesrete, so line ids must be 0 (Wi-Fi) or 1 (dati).
                    bytesrete[id].addAndGet(pezzo.toLong())
                }
                output.close()
                // Reading responseCode waits for the server's reply, so the flow counts as done
                // only after the server has answered.
                val codice = connessione.responseCode
                // Access denied ends this flow at once, with no retry; the bytes sent do not count.
                if (codice == 401 || codice == 403) {
                    inviati.addAndGet(-scritti)
                    bytesrete[id].addAndGet(-scritti)
                    ProvaVelocita.rifiutofnz(c, "ProvaVelocitaInvio", id, codice, connessione, indirizzo, taglia)
                    return false
                }
                if (codice !in 200..299) {
                    GestoreLog.scrivilogfnz(c, "ProvaVelocitaInvio", "flusso $id", "WARN", "risposta $codice")
                    throw IOException("risposta del server $codice (indirizzo $indirizzo)")
                }
                return true
            } catch (e: Exception) {
                /* I byte del tentativo fallito non contano: il prossimo rinvia tutta la taglia. */
                inviati.addAndGet(-scritti)
                bytesrete[id].addAndGet(-scritti)
                // A cancel disconnects the connection and makes the write throw, so errors are
                // logged only when no cancel was asked for.
                if (!fermare) {
                    GestoreReti.registraerrorefnz(c, id, "flusso", e, "")
                }
                tentativi++
                if (tentativi >= glotentativimax) return false
                // The pause grows with each failure: 1 s, 2 s, then 3 s with glopausaretryms at
                // 1000. The fourth failure returns false before any pause.
                attendifnz(glopausaretryms * tentativi)
            } finally {
                // This runs on every exit, including the returns inside the try, so no connection
                // stays in the set or open.
                val aperta = conn
                if (aperta != null) {
                    synchronized(connessioni) { connessioni.remove(aperta) }
                    try { aperta.disconnect() } catch (e: Exception) {
                    }
                }
            }
        }
        // Reached only when fermare is set.
        return false
    }
}
