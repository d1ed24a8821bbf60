// Sostituisce: i siti su Internet da cui l'app scarica (qualunque server HTTP di download: sonda
// "Range: bytes=0-0", blocchi a Range, ETag/Last-Modified, Content-Disposition, reindirizzamenti,
// errori) e il kit del test di velocita' che l'utente mette sul suo sito (down.php, up.php).
// Un server HTTP/1.1 vero su 127.0.0.1 (porta scelta dal sistema), con i file che il test registra.
// Instradamento per percorso esatto (mappa percorso -> gestore): altri siti (es. CreaLink) si
// aggiungono con registragestorefnz.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

class ServerProva {

    /** Un file servito: i byte, il nome per Content-Disposition (null = nessuna intestazione). */
    class FileProva(
        val bytes: ByteArray,
        val nome: String?,
        val conrange: Boolean,
        val tipo: String,
        val etag: String,
        val ultimamodifica: String,
    )

    private var server: HttpServer? = null
    private var esecutore: ExecutorService? = null
    private val gestori = ConcurrentHashMap<String, (HttpExchange) -> Unit>()

    /** Richieste ricevute per percorso, e quante di queste avevano l'intestazione Range. */
    val richieste = ConcurrentHashMap<String, AtomicInteger>()
    val richiesterange = ConcurrentHashMap<String, AtomicInteger>()
    /** Una riga per richiesta: "GET /percorso Range=bytes=0-0". */
    val registro = CopyOnWriteArrayList<String>()
    /** Byte di corpo mandati in tutto, e byte ricevuti da up.php. */
    val byteinviati = AtomicLong(0)
    val bytecaricati = AtomicLong(0)

    /** Se non null, down.php e up.php vogliono X-Test-Token uguale a questo, altrimenti 403. */
    @Volatile var tokentest: String? = null
    /** Pausa (ms) dopo ogni 64 KiB di corpo mandato, per connessione: rallenta la "linea". */
    @Volatile var rallentamentoms: Long = 0

    var porta: Int = 0
        private set
    val baseurl: String get() = "http://127.0.0.1:$porta"

    fun urlfnz(percorso: String): String = baseurl + percorso

    fun avviafnz(): ServerProva {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 64)
        // Piu' thread: i blocchi delle due linee arrivano in parallelo.
        val es = Executors.newCachedThreadPool { r -> Thread(r, "serverprova").apply { isDaemon = true } }
        s.executor = es
        s.createContext("/") { ex -> smistafnz(ex) }
        s.start()
        server = s
        esecutore = es
        porta = s.address.port
        registragestorefnz("/down.php") { ex -> downfnz(ex) }
        registragestorefnz("/up.php") { ex -> upfnz(ex) }
        return this
    }

    fun fermafnz() {
        server?.stop(0)
        esecutore?.shutdownNow()
        server = null
        esecutore = null
    }

    /** Punto di estensione: un gestore per un percorso esatto (senza query). */
    fun registragestorefnz(percorso: String, gestore: (HttpExchange) -> Unit) {
        gestori[percorso] = gestore
    }

    fun registrafilefnz(
        percorso: String,
        bytes: ByteArray,
        nome: String? = null,
        conrange: Boolean = true,
        tipo: String = "application/octet-stream",
    ): FileProva {
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes)
        val etag = "\"" + sha.take(8).joinToString("") { "%02x".format(it) } + "\""
        val f = FileProva(bytes, nome, conrange, tipo, etag, datahttpfnz(System.currentTimeMillis()))
        registragestorefnz(percorso) { ex -> servifilefnz(ex, f) }
        return f
    }

    /** da -> a con il codice dato (301/302/303/307/308); "a" puo' essere relativo o assoluto. */
    fun reindirizzafnz(da: String, a: String, codice: Int = 302) {
        registragestorefnz(da) { ex ->
            ex.responseHeaders.set("Location", a)
            ex.sendResponseHeaders(codice, -1)
            ex.close()
        }
    }

    fun richiestefnz(percorso: String): Int = richieste[percorso]?.get() ?: 0
    fun richiesterangefnz(percorso: String): Int = richiesterange[percorso]?.get() ?: 0

    // ---------------------------------------------------------------- smistamento

    private fun smistafnz(ex: HttpExchange) {
        val percorso = ex.requestURI.rawPath ?: "/"
        val range = ex.requestHeaders.getFirst("Range")
        richieste.computeIfAbsent(percorso) { AtomicInteger() }.incrementAndGet()
        if (range != null) richiesterange.computeIfAbsent(percorso) { AtomicInteger() }.incrementAndGet()
        registro.add(ex.requestMethod + " " + percorso + if (range != null) " Range=$range" else "")
        try {
            val g = gestori[percorso]
            if (g == null) testofnz(ex, 404, "File non trovato: $percorso")
            else g(ex)
        } catch (e: Exception) {
            // Connessione chiusa dal client (es. download fermato): niente da rispondere.
            try { ex.close() } catch (_: Exception) {}
        }
    }

    // ---------------------------------------------------------------- file con o senza Range

    private fun servifilefnz(ex: HttpExchange, f: FileProva) {
        val h = ex.responseHeaders
        h.set("Content-Type", f.tipo)
        // ETag and Last-Modified are only sent: If-None-Match and If-Modified-Since are never
        // checked, so no 304 ever comes back, unlike a server that implements conditional
        // requests.
        h.set("ETag", f.etag)
        h.set("Last-Modified", f.ultimamodifica)
        if (f.nome != null) h.set("Content-Disposition", "attachment; filename=\"${f.nome}\"")
        inviafnz(ex, f.bytes.size.toLong(), f.conrange) { pos, buf, n ->
            System.arraycopy(f.bytes, pos.toInt(), buf, 0, n)
        }
    }

    /**
     * Risposta a un GET per un contenuto di [taglia] byte letti da [leggifnz].
     * conrange: Range "bytes=a-b" / "bytes=a-" / "bytes=-n" -> 206 con Content-Range, fuori
     * taglia (o contenuto vuoto) -> 416; senza conrange il Range e' ignorato: 200, corpo intero,
     * niente Accept-Ranges.
     */
    fun inviafnz(ex: HttpExchange, taglia: Long, conrange: Boolean, leggifnz: (Long, ByteArray, Int) -> Unit) {
        val h = ex.responseHeaders
        var inizio = 0L
        var fine = taglia - 1
        var codice = 200
        val range = ex.requestHeaders.getFirst("Range")
        if (conrange) {
            h.set("Accept-Ranges", "bytes")
            // The Range is honored without looking at If-Range, whereas a server that supports
            // If-Range answers 200 with the whole body when the validator does not match.
            val intervallo = if (range != null) intervallofnz(range, taglia) else null
            // A multi-range request gets the whole body with 200, which HTTP allows, while a
            // server supporting several ranges answers 206 with multipart/byteranges.
            if (range != null && intervallo == null && range.trim().startsWith("bytes=") && !range.contains(',')) {
                h.set("Content-Range", "bytes */$taglia")
                testofnz(ex, 416, "Intervallo non soddisfacibile: $range (taglia $taglia)")
                return
            }
            if (intervallo != null) {
                inizio = intervallo.first
                fine = intervallo.second
                codice = 206
                h.set("Content-Range", "bytes $inizio-$fine/$taglia")
            }
        }
        val lunghezza = fine - inizio + 1
        if (ex.requestMethod.equals("HEAD", true) || lunghezza <= 0) {
            if (lunghezza > 0) h.set("Content-Length", lunghezza.toString())
            ex.sendResponseHeaders(codice, -1)
            ex.close()
            return
        }
        ex.sendResponseHeaders(codice, lunghezza)
        ex.responseBody.use { out -> copiafnz(out, inizio, lunghezza, leggifnz) }
    }

    private fun copiafnz(out: OutputStream, inizio: Long, lunghezza: Long, leggifnz: (Long, ByteArray, Int) -> Unit) {
        val buf = ByteArray(65536)
        var pos = inizio
        var restano = lunghezza
        while (restano > 0) {
            val n = minOf(restano, buf.size.toLong()).toInt()
            leggifnz(pos, buf, n)
            out.write(buf, 0, n)
            pos += n
            restano -= n
            byteinviati.addAndGet(n.toLong())
            val pausa = rallentamentoms
            if (pausa > 0 && restano > 0) { out.flush(); Thread.sleep(pausa) }
        }
    }

    /** Primo e ultimo byte (inclusi) di un Range a intervallo singolo, null se assente o fuori taglia. */
    private fun intervallofnz(range: String, taglia: Long): Pair<Long, Long>? {
        val r = range.trim()
        if (!r.startsWith("bytes=") || r.contains(',')) return null
        val spec = r.removePrefix("bytes=").trim()
        val trattino = spec.indexOf('-')
        if (trattino < 0) return null
        val a = spec.substring(0, trattino).trim()
        val b = spec.substring(trattino + 1).trim()
        if (taglia <= 0) return null
        return if (a.isEmpty()) {
            val ultimi = b.toLongOrNull() ?: return null
            if (ultimi <= 0) null else Pair(maxOf(0L, taglia - ultimi), taglia - 1)
        } else {
            val inizio = a.toLongOrNull() ?: return null
            val fine = if (b.isEmpty()) taglia - 1 else (b.toLongOrNull() ?: return null)
            if (inizio >= taglia || fine < inizio) null else Pair(inizio, minOf(fine, taglia - 1))
        }
    }

    // ---------------------------------------------------------------- kit del test di velocita'

    private fun tokenokfnz(ex: HttpExchange): Boolean {
        val atteso = tokentest ?: return true
        if (ex.requestHeaders.getFirst("X-Test-Token") == atteso) return true
        testofnz(ex, 403, "Token di prova errato o mancante")
        return false
    }

    /** down.php?mb=N: N * 1 000 000 byte generati (con Range se chiesto). */
    private fun downfnz(ex: HttpExchange) {
        if (!tokenokfnz(ex)) return
        val mb = parametrifnz(ex.requestURI.rawQuery)["mb"]?.toLongOrNull()
        if (mb == null || mb < 0) { testofnz(ex, 400, "Parametro mb mancante o non valido"); return }
        ex.responseHeaders.set("Content-Type", "application/octet-stream")
        ex.responseHeaders.set("Cache-Control", "no-store")
        inviafnz(ex, mb * 1_000_000L, true) { pos, buf, n ->
            for (i in 0 until n) buf[i] = ((pos + i) % 251).toByte()
        }
    }

    /**
     * up.php: legge tutto il corpo POST (anche con il token sbagliato, prima di rispondere, cosi'
     * il client finisce di scrivere e legge il 403) e risponde con quanti byte ha ricevuto.
     */
    private fun upfnz(ex: HttpExchange) {
        if (!ex.requestMethod.equals("POST", true)) { testofnz(ex, 405, "Serve una POST"); return }
        var ricevuti = 0L
        ex.requestBody.use { ins ->
            val buf = ByteArray(65536)
            while (true) {
                val n = ins.read(buf)
                if (n < 0) break
                ricevuti += n
            }
        }
        if (!tokenokfnz(ex)) return
        bytecaricati.addAndGet(ricevuti)
        ex.responseHeaders.set("Content-Type", "application/json")
        val corpo = "{\"ok\":true,\"ricevuti\":$ricevuti}".toByteArray()
        ex.sendResponseHeaders(200, corpo.size.toLong())
        ex.responseBody.use { it.write(corpo) }
    }

    // ---------------------------------------------------------------- utilita' per i gestori

    companion object {
        fun testofnz(ex: HttpExchange, codice: Int, messaggio: String) {
            val corpo = messaggio.toByteArray(Charsets.UTF_8)
            ex.responseHeaders.set("Content-Type", "text/plain; charset=utf-8")
            ex.sendResponseHeaders(codice, if (corpo.isEmpty()) -1 else corpo.size.toLong())
            if (corpo.isNotEmpty()) ex.responseBody.use { it.write(corpo) } else ex.close()
        }

        fun jsonfnz(ex: HttpExchange, codice: Int, json: String) {
            val corpo = json.toByteArray(Charsets.UTF_8)
            ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(codice, corpo.size.toLong())
            ex.responseBody.use { it.write(corpo) }
        }

        /** Query o corpo application/x-www-form-urlencoded -> mappa (ultimo valore vince). */
        fun parametrifnz(testo: String?): Map<String, String> {
            if (testo.isNullOrEmpty()) return emptyMap()
            val m = LinkedHashMap<String, String>()
            for (coppia in testo.split('&')) {
                if (coppia.isEmpty()) continue
                val i = coppia.indexOf('=')
                val k = if (i < 0) coppia else coppia.substring(0, i)
                val v = if (i < 0) "" else coppia.substring(i + 1)
                m[URLDecoder.decode(k, "UTF-8")] = URLDecoder.decode(v, "UTF-8")
            }
            return m
        }

        fun datahttpfnz(ms: Long): String =
            SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("GMT") }.format(Date(ms))
    }
}
