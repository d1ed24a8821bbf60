package it.dortalin.nasosandownload

import android.content.Context
import android.net.Network
import java.net.HttpURLConnection
import java.net.URL
import java.util.BitSet
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.min

// Motore a CODA DI BLOCCHI FISSI.
// Tutti i blocchi da scaricare stanno in un'unica coda: ogni worker, quando finisce un blocco,
// prende il prossimo dalla coda. Risultato: le reti veloci lavorano più di quelle lente.
// Ogni blocco usa una sua connessione (Range) e scrive nel punto giusto del file, in parallelo.
class MotoreCodaBlocchiFnz(
    private val c: Context,
    urlfinaleiniziale: String,
    private val totale: Long,
    private val dimblocco: Int,
    private val sink: SinkBlocchiFnz,
    private val scaricati: AtomicLong,
    private val bytesrete: Array<AtomicLong>,
    private val completati: BitSet,
    private val connessioni: MutableSet<HttpURLConnection>,
    private val fermarefnz: () -> Boolean,
    private val datipermessifnz: (Int) -> Boolean,
    private val maxconnessionifnz: () -> Int,
    private val timeoutstallosec: Int,
    private val attendifnz: (Long) -> Unit,
    // Se vero, quando tutti i worker sono fermi e resta roba da scaricare si esce all'istante
    // invece di aspettare il timeout di stallo.
    private val arrestoimmediatofnz: () -> Boolean = { false },
    private val impostaintestazionifnz: ((HttpURLConnection) -> Unit)? = null,
    // Conteggio byte per rete e giro periodico (limite dati).
    private val onbytefnz: ((Int, Long) -> Unit)? = null,
    private val ongirofnz: (() -> Unit)? = null,
    // Avviso a ogni blocco completato.
    private val onbloccocompletatofnz: ((Int) -> Unit)? = null
) {
    // Written by any worker that follows a redirect and read by all the others, so every thread
    // sees the newest address.
    @Volatile
    private var urlfinale: String = urlfinaleiniziale

    // Coda di tutti i blocchi da scaricare (numero del blocco 0..n-1).
    private val coda = ConcurrentLinkedQueue<Int>()
    private val workerattivi = AtomicInteger(0)
    // Indexed by network id: the ids from GestoreReti.idlineefnz must be 0 or 1.
    private val workerrete = arrayOf(AtomicInteger(0), AtomicInteger(0))
    private val prossimotentativo = arrayOf(AtomicLong(0), AtomicLong(0))

    fun urlfinalefnz(): String = urlfinale

    // Rounds up so the last block can be short, e.g. totale 10 and dimblocco 4 give 3 blocks: 0-3,
    // 4-7, 8-9.
    fun numblocchifnz(): Int {
        if (totale <= 0 || dimblocco <= 0) return 0
        return ((totale + dimblocco - 1) / dimblocco).toInt()
    }

    // Esegue il download: restituisce l'esito (completato / fermato / stallo).
    fun eseguifnz(): Int {
        val n = numblocchifnz()
        synchronized(completati) {
            // Only blocks not yet set in completati are queued, so a resumed download skips
            // finished ones.
            for (i in 0 until n) if (!completati.get(i)) coda.add(i)
        }
        val threadgenerati = ArrayList<Thread>()
        var ultimoprogresso = System.currentTimeMillis()
        var scaricatiprima = scaricati.get()

        while (!fermarefnz() && bloccicompletatifnz() < n) {
            val maxconn = maxconnessionifnz()
            val adesso = System.currentTimeMillis()
            for (id in GestoreReti.idlineefnz(c)) {
                // In pausa per errori di rete, o limite dati raggiunto per questa rete.
                if (adesso < prossimotentativo[id].get()) continue
                if (!datipermessifnz(id)) continue
                // The counter is raised before the thread starts, so the next pass of this loop
                // already counts it; the worker lowers it in its finally.
                while (workerrete[id].get() < maxconn) {
                    // Solo se ci sono ancora blocchi da fare.
                    if (coda.isEmpty()) break
                    workerrete[id].incrementAndGet()
                    workerattivi.incrementAndGet()
                    val t = Thread({ lavoratorefnz(id) }, "mr-$id")
                    threadgenerati.add(t)
                    t.start()
                }
            }

            val scaricatiadesso = scaricati.get()
            // Any change counts as progress, even a drop caused by rolling back a failed block.
            if (scaricatiadesso != scaricatiprima) {
                scaricatiprima = scaricatiadesso
                ultimoprogresso = adesso
            }

            // Stallo: tutti i worker sono fermi ma resta roba (es. rete persa entrambe).
            // In arresto immediato usciamo subito, senza attendere il timeout di stallo.
            if (workerattivi.get() == 0 && !coda.isEmpty() &&
                (arrestoimmediatofnz() || adesso - ultimoprogresso > timeoutstallosec * 1000L)
            ) {
                // Each join waits at most 5 seconds, so a stuck worker cannot block the return.
                for (t in threadgenerati) {
                    try { t.join(5000) } catch (e: InterruptedException) { }
                }
                return EsitoCodaBlocchi.stallo
            }
            ongirofnz?.invoke()
            attendifnz(500)
        }
        for (t in threadgenerati) {
            try { t.join(5000) } catch (e: InterruptedException) { }
        }
        if (fermarefnz()) return EsitoCodaBlocchi.fermato
        // The loop also ends when all blocks are done; anything else counts as stopped.
        return if (bloccicompletatifnz() >= n) EsitoCodaBlocchi.completato else EsitoCodaBlocchi.fermato
    }

    fun bloccicompletatifnz(): Int = synchronized(completati) { completati.cardinality() }

    private fun registrafnz(conn: HttpURLConnection) { connessioni.add(conn) }

    private fun rimuovifnz(conn: HttpURLConnection?) {
        if (conn == null) return
        connessioni.remove(conn)
        try { conn.disconnect() } catch (e: Exception) { }
    }

    private fun lavoratorefnz(id: Int) {
        try {
            var tentativirete = 0
            while (!fermarefnz() && datipermessifnz(id)) {
                // Prende il prossimo blocco; se la coda è vuota (es. l'ha presa l'altra rete) esce.
                val blocco = coda.poll() ?: break
                val rete = GestoreReti.reteperbindfnz(c, id)

                val ok = scaricabloccofnz(id, rete, blocco)
                if (ok) {
                    // Only consecutive failures count toward pausing the network.
                    tentativirete = 0
                    continue
                }

                // Fallito (errore, rete persa o in arresto): rimette il blocco in coda.
                coda.add(blocco)
                if (fermarefnz()) break

                tentativirete++
                if (tentativirete >= glotentativimax) {
                    // After glotentativimax failures in a row this network gets no new workers
                    // until the pause ends.
                    prossimotentativo[id].set(System.currentTimeMillis() + glopausaguastaretems)
                    break
                }
                // The wait grows with each failure: the third one waits three times
                // glopausaretryms.
                attendifnz(glopausaretryms * tentativirete)
            }
        } finally {
            // Always runs, so the main loop can start a replacement worker and detect a stall.
            workerrete[id].decrementAndGet()
            workerattivi.decrementAndGet()
        }
    }

    // Scarica un intero blocco con una sua connessione. true = blocco completato.
    private fun scaricabloccofnz(id: Int, rete: Network?, indice: Int): Boolean {
        // E.g. indice 2, dimblocco 4, totale 10: bytes 8 to 9, with the end clamped to the last
        // byte of the file.
        val iniziofisso = indice.toLong() * dimblocco
        val finefissa = min(totale - 1, iniziofisso + dimblocco - 1)
        var inizio = iniziofisso
        var conn: HttpURLConnection? = null
        // Byte contati per questo blocco: in caso di errore vanno rimossi dai contatori,
        // altrimenti il blocco rifatto verrebbe contato due volte.
        var byteblocco = 0L
        try {
            conn = SondaServer.apriconnessionefnz(rete, urlfinale)
            impostaintestazionifnz?.invoke(conn)
            // Range bounds are inclusive, so finefissa is the last byte requested.
            conn.setRequestProperty("Range", "bytes=$inizio-$finefissa")
            // Registered before any network wait, so a stop can disconnect it from outside.
            registrafnz(conn)
            if (fermarefnz()) return false

            val codice = conn.responseCode
            if (SondaServer.ereindirizzamentofnz(codice)) {
                val nuova = conn.getHeaderField("Location")
                // A relative Location is resolved against the current address; the block is
                // retried and counts as a failure.
                if (!nuova.isNullOrEmpty()) urlfinale = URL(URL(urlfinale), nuova).toString()
                return false    // blocco da riprovare con il nuovo indirizzo
            }
            if (codice != HttpURLConnection.HTTP_PARTIAL) {
                // Risposta diversa da "a tratti" (es. il server ignora il Range): segnala e riprova.
                GestoreLog.scrivilogfnz(c, "MotoreCoda", "blocco $indice", "WARN", "risposta $codice")
                GestoreReti.registraerrorefnz(c, id, "blocco $indice", null,
                    "il server ha risposto $codice invece di 206")
                return false
            }

            val input = conn.inputStream
            val buffer = ByteArray(65536)

            while (!fermarefnz()) {
                val letti = input.read(buffer)
                if (letti < 0) {
                    // The block is complete only if exactly its last byte was written.
                    if (inizio != finefissa + 1) {
                        // Flusso finito prima della fine del blocco.
                        scaricati.addAndGet(-byteblocco)
                        bytesrete[id].addAndGet(-byteblocco)
                        return false
                    }
                    synchronized(completati) { completati.set(indice) }
                    onbloccocompletatofnz?.invoke(indice)
                    return true
                }
                if (!sink.scrivifnz(buffer, letti, inizio)) break
                inizio += letti
                byteblocco += letti.toLong()
                scaricati.addAndGet(letti.toLong())
                bytesrete[id].addAndGet(letti.toLong())
                onbytefnz?.invoke(id, letti.toLong())
            }

            // Uscito senza scrivere tutto il blocco (es. arresto del download o scrittura fallita).
            scaricati.addAndGet(-byteblocco)
            bytesrete[id].addAndGet(-byteblocco)
            return false
        } catch (e: Exception) {
            scaricati.addAndGet(-byteblocco)
            bytesrete[id].addAndGet(-byteblocco)
            // Se è una fermata voluta (es. limite dati raggiunto) non è un errore da riportare.
            if (!fermarefnz()) GestoreReti.registraerrorefnz(c, id, "blocco $indice", e, "")
            return false
        } finally {
            // Runs on every exit, so each connection is unregistered and closed.
            rimuovifnz(conn)
        }
    }
}
