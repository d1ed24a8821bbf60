package it.dortalin.nasosandownload

import android.content.Context
import android.net.Network
import java.net.HttpURLConnection
import java.util.BitSet
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

//Motore generico dell'invio a blocchi: preparazione coda, loop di pompaggio (slot worker), policy worker (backoff 503 con pausa, pausa dopo errori ripetuti, annullamento), stallo, scrittura del blocco verso il sito via ClienteCreaLinkInvio.scriviparteinviofnz e ritorno dell'esito
class MotoreCodaBlocchiInvioFnz(
    private val c: Context,
    private val baseurl: String,
    private val pacchetto: String,
    private val token: String,
    private val nomefile: String,
    private val fonte: FonteBlocchiInvioFnz,
    //contatore condiviso dei byte inviati
    private val inviati: AtomicLong,
    //byte inviati per id rete
    private val bytesrete: Array<AtomicLong>,
    //bitset blocchi completati: lo riempie il motore scrivendo l'esito di ogni blocco confermato dal sito
    private val completati: BitSet,
    private val connessioni: MutableSet<HttpURLConnection>,
    private val fermarefnz: () -> Boolean,
    //numero di connessioni per rete, riletto ciclo per ciclo
    private val maxconnessionifnz: () -> Int,
    //timeout stallo: niente byte inviati per questi secondi con la coda non vuota -> esito stallo
    private val timeoutstallosec: Int,
    //attesa fermabile del chiamante (giro del loop, pausa tra i tentativi)
    private val attendifnz: (Long) -> Unit,
    //callback opzionali: byte inviati avanzati (per-rete), ogni giro del loop, blocco confermato dal sito, completamento al server
    private val onbytefnz: ((Int, Long) -> Unit)? = null,
    private val ongirofnz: (() -> Unit)? = null,
    private val onbloccocompletatofnz: ((Int) -> Unit)? = null,
    private val oncompletatoserverfnz: (() -> Unit)? = null
) {
    //esito del singolo invio blocco: ok=confermato dal sito; ritardoms>0 = va rimesso in coda e riprovato piu tardi (503/retry-after) senza contare come guasto del dispositivo
    class EsitoInvioBlocco(val ok: Boolean, val ritardoms: Long = 0L)

    //dimensione totale e dimensione blocco pianificate dalla fonte
    private val totale = fonte.totalefnz()
    private val dimblocco = fonte.dimbloccofnz()

    //coda indici dei blocchi da inviare (slot worker)
    private val coda = ConcurrentLinkedQueue<Int>()

    //contatori worker attivi totali e per rete, letti dalla policy
    private val workerattivi = AtomicInteger(0)
    private val workerrete = Array(2) { AtomicInteger(0) }
    //istante prima del quale non si avviano worker su quella rete (pausa 503 / errori ripetuti)
    private val prossimotentativo = Array(2) { AtomicLong(0L) }

    //numero totale di blocchi della pianificazione (0 se file vuoto)
    fun numblocchifnz(): Int {
        // A zero or negative size gives 0 blocks, so eseguifnz skips its loop and returns
        // completato unless already stopped.
        if (totale <= 0 || dimblocco <= 0) return 0
        // Ceiling division counts the final partial block. For example, totale 10 with dimblocco 4
        // gives 3 blocks.
        return ((totale + dimblocco - 1) / dimblocco).toInt()
    }

    //blocchi correntemente confermati dal sito
    fun bloccicompletatifnz(): Int {
        synchronized(completati) { return completati.cardinality() }
    }

    //esegue l'invio: riempie la coda coi blocchi non ancora completati (bitset del chiamante, quindi resume automatico) e fa lavorare gli slot worker sulla rete giusta. Ritorna fermato/stallo/completato
    fun eseguifnz(): Int {
        val n = numblocchifnz()
        synchronized(completati) {
            // The queue is filled under the bitset lock, so it matches one snapshot of the
            // completed blocks.
            for (i in 0 until n) if (!completati.get(i)) coda.add(i)
        }
        val threadgenerati = ArrayList<Thread>()
        var ultimoprogresso = System.currentTimeMillis()
        var inviatiprima = inviati.get()
        while (!fermarefnz() && bloccicompletatifnz() < n) {
            // This is re-read every cycle, so a changed limit applies without restarting the send.
            val perrete = maxconnessionifnz()
            val ora = System.currentTimeMillis()
            for (idrete in GestoreReti.idlineefnz(c)) {
                // A network in pause starts no workers until its pause time passes.
                if (ora < prossimotentativo[idrete].get()) continue
                while (workerrete[idrete].get() < perrete && !coda.isEmpty()) {
                    // The counters go up before the thread starts, so the while condition cannot
                    // start too many workers. Only the worker's finally lowers them.
                    workerrete[idrete].incrementAndGet()
                    workerattivi.incrementAndGet()
                    val t = Thread({ lavoratorefnz(idrete) }, "mi-$idrete")
                    threadgenerati.add(t)
                    t.start()
                }
            }
            //il timer di stallo riparte ad ogni avanzamento dei byte inviati
            val inviatiadesso = inviati.get()
            if (inviatiadesso != inviatiprima) { inviatiprima = inviatiadesso; ultimoprogresso = ora }
            // A stall needs all three conditions: no live worker, blocks still queued, and no byte
            // progress. The * 1000L keeps the milliseconds in Long.
            if (workerattivi.get() == 0 && !coda.isEmpty()
                && ora - ultimoprogresso > timeoutstallosec * 1000L) {
                // Each join waits at most 5 seconds, so a hung worker cannot block the return.
                for (t in threadgenerati) { try { t.join(5_000L) } catch (e: InterruptedException) {} }
                return EsitoCodaBlocchiInvio.stallo
            }
            ongirofnz?.invoke()
            attendifnz(500)
        }
        for (t in threadgenerati) { try { t.join(5_000L) } catch (e: InterruptedException) {} }
        return when {
            // A stop wins over completion, even when every block is set.
            fermarefnz() -> EsitoCodaBlocchiInvio.fermato
            bloccicompletatifnz() >= n -> EsitoCodaBlocchiInvio.completato
            else -> EsitoCodaBlocchiInvio.fermato
        }
    }

    //corpo di uno slot worker: drena blocchi dalla coda sulla rete id. Se l'invio fallisce il blocco torna in coda; dopo glotentativimax fallimenti consecutivi la rete va in pausa. Il finally decrementa i contatori di slot
    private fun lavoratorefnz(id: Int) {
        var tentativirete = 0
        try {
            while (!fermarefnz()) {
                // An empty queue ends this worker. Blocks re-queued later are picked up by workers
                // the loop starts.
                val blocco = coda.poll() ?: break
                val rete = GestoreReti.reteperbindfnz(c, id)
                val esito = inviabloccofnz(id, rete, blocco)
                if (esito.ok) { tentativirete = 0; continue }
                // The block goes back in the queue before any break, so a failed block is never
                // lost.
                coda.add(blocco)
                if (fermarefnz()) break
                // A delay pauses the whole network but leaves tentativirete unchanged.
                if (esito.ritardoms > 0L) {
                    //503 del sito: backoff senza conteggiare un guasto della rete/dispositivo
                    prossimotentativo[id].set(System.currentTimeMillis() + esito.ritardoms)
                    break
                }
                tentativirete++
                if (tentativirete >= glotentativimax) {
                    prossimotentativo[id].set(System.currentTimeMillis() + glopausaguastaretems)
                    break
                }
                // The wait grows linearly, so the third consecutive failure waits three times
                // glopausaretryms.
                attendifnz(glopausaretryms * tentativirete)
            }
        } finally {
            workerrete[id].decrementAndGet()
            workerattivi.decrementAndGet()
        }
    }

    //invia un singolo blocco: apre la connessione sulla rete dell'id, scrive la parte, segna il bitset e avanza i contatori se la risposta dice ok. Su 503 ritorna l'attesa da rispettare (retry-after o 2 secondi); su errore registra il guasto della rete
    private fun inviabloccofnz(id: Int, rete: Network?, indice: Int): EsitoInvioBlocco {
        // An unreadable block counts as a plain failure, so it is re-queued and adds to tentativirete.
        val bytes = fonte.leggibloccofnz(indice) ?: return EsitoInvioBlocco(false, 0L)
        var conn: HttpURLConnection? = null
        try {
            val url = ClienteCreaLinkInvio.urlcaricafnz(baseurl)
            conn = SondaServer.apriconnessionefnz(rete, url)
            conn.requestMethod = "POST"
            conn.doOutput = true
            // The connection is registered before the stop check. The finally always removes it
            // from the set and disconnects it.
            registrafnz(conn)
            if (fermarefnz()) return EsitoInvioBlocco(false, 0L)
            ClienteCreaLinkInvio.scriviparteinviofnz(conn, pacchetto, token, indice, numblocchifnz(), totale, nomefile, bytes)
            val esito = ClienteCreaLinkInvio.leggirispostainviofnz(conn)
            if (esito.codicehttp == 503) {
                // The fallback of 2000 keeps ritardoms above 0, so the worker takes the backoff
                // path.
                val attesa = if (esito.retryafterms > 0) esito.retryafterms else 2_000L
                return EsitoInvioBlocco(false, attesa)
            }
            if (!esito.ok) {
                GestoreLog.scrivilogfnz(c, "MotoreCodaInvio", "blocco $indice", "WARN",
                    "risposta ${esito.codicehttp} ${esito.messaggio}")
                GestoreReti.registraerrorefnz(c, id, "blocco $indice", null, "risposta del sito ${esito.codicehttp} ${esito.messaggio}")
                return EsitoInvioBlocco(false, 0L)
            }
            // The bit, the counters and the callbacks change only after the site confirms the
            // block. The stall timer therefore tracks confirmed bytes only.
            synchronized(completati) { completati.set(indice) }
            inviati.addAndGet(bytes.size.toLong())
            bytesrete[id].addAndGet(bytes.size.toLong())
            onbytefnz?.invoke(id, bytes.size.toLong())
            onbloccocompletatofnz?.invoke(indice)
            if (esito.completato) oncompletatoserverfnz?.invoke()
            return EsitoInvioBlocco(true, 0L)
        } catch (e: Exception) {
            // Exceptions raised while stopping are not recorded as network errors.
            if (!fermarefnz()) GestoreReti.registraerrorefnz(c, id, "blocco $indice", e, "")
            return EsitoInvioBlocco(false, 0L)
        } finally {
            rimuovifnz(conn)
        }
    }

    private fun registrafnz(conn: HttpURLConnection) { connessioni.add(conn) }
    /**
     * A null means opening failed, so there is nothing to remove. Disconnect errors are ignored.
     */
    private fun rimuovifnz(conn: HttpURLConnection?) { conn ?: return; connessioni.remove(conn); try { conn.disconnect() } catch (e: Exception) {} }
}
