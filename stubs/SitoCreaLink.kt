// Sostituisce: il sito CreaLink (il dominio delle impostazioni, "Dominio del sito CreaLink"):
// i pacchetti da scaricare (appinfo.php, appsblocca.php, appscarica.php, appconferma.php) e i
// biglietti di invio che ricevono un file a blocchi (appcarica.php). Gira sullo stesso ServerProva
// del sito di download (registragestorefnz); il test dichiara pacchetti e biglietti e legge cosa e'
// arrivato. Le risposte JSON hanno esattamente le chiavi che ClienteCreaLink e
// ClienteCreaLinkInvio leggono.
package stubs

import com.sun.net.httpserver.HttpExchange
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import stubs.ServerProva.Companion.jsonfnz
import stubs.ServerProva.Companion.parametrifnz
import stubs.ServerProva.Companion.testofnz

class SitoCreaLink(val server: ServerProva) {

    class Pacchetto(
        val codice: String, val bytes: ByteArray, val nomefile: String, val estensione: String,
        val password: String?, val scaduto: Boolean, val monouso: Boolean, val gdpr: Boolean, val sha256: String,
    ) {
        val tokenvalidi: MutableSet<String> = ConcurrentHashMap.newKeySet()
        @Volatile var rimosso = false
    }

    /** Un biglietto di invio: i blocchi arrivati per indice, il file composto quando ci sono tutti. */
    class Biglietto(val codice: String, val token: String) {
        val blocchi = ConcurrentHashMap<Int, ByteArray>()
        /** Quante volte e' arrivato ogni indice (un blocco rimandato conta due). */
        val arrivi = ConcurrentHashMap<Int, Int>()
        @Volatile var nomefile = ""
        @Volatile var file: ByteArray? = null
    }

    val pacchetti = ConcurrentHashMap<String, Pacchetto>()
    val biglietti = ConcurrentHashMap<String, Biglietto>()
    /** Una riga per richiesta capita: "appinfo demo", "appcarica b1 3", "appconferma demo"... */
    val registro = CopyOnWriteArrayList<String>()
    /** Blocchi rifiutati (biglietto o token sbagliato, biglietto gia' usato). */
    val rifiutati = CopyOnWriteArrayList<String>()
    /** Attesa prima di rispondere a ogni blocco caricato: tiene un invio "in corso" per un po'. */
    @Volatile var ritardobloccoms = 0L
    /** Chiamata in appconferma (dal thread del server) prima di rispondere, con il pacchetto. */
    @Volatile var allaconfermafnz: ((String) -> Unit)? = null

    private val casuale = SecureRandom()

    fun installafnz(): SitoCreaLink {
        server.registragestorefnz("/appinfo.php") { infofnz(it) }
        server.registragestorefnz("/appsblocca.php") { sbloccafnz(it) }
        server.registragestorefnz("/appscarica.php") { scaricafnz(it) }
        server.registragestorefnz("/appconferma.php") { confermafnz(it) }
        server.registragestorefnz("/appcarica.php") { caricafnz(it) }
        return this
    }

    fun pacchettofnz(
        codice: String, bytes: ByteArray, nomefile: String, estensione: String = "", password: String? = null,
        scaduto: Boolean = false, monouso: Boolean = false, gdpr: Boolean = false, sha256: String = shafnz(bytes),
    ): Pacchetto = Pacchetto(codice, bytes, nomefile, estensione, password, scaduto, monouso, gdpr, sha256)
        .also { pacchetti[codice] = it }

    fun bigliettofnz(codice: String, token: String): Biglietto = Biglietto(codice, token).also { biglietti[codice] = it }

    /** https://<dominio>/<pacchetto>, con il dominio = baseurl di ServerProva. */
    fun linkfnz(codice: String) = server.baseurl + "/" + codice
    fun linkbigliettofnz(b: Biglietto) = server.baseurl + "/upload.php?biglietto=" + b.codice + "&token=" + b.token

    private fun pacchettoattivofnz(codice: String?): Pacchetto? = pacchetti[codice ?: ""]?.takeIf { !it.rimosso }
    private fun corpofnz(ex: HttpExchange): ByteArray = ex.requestBody.use { it.readBytes() }
    private fun rispondifnz(ex: HttpExchange, codice: Int, vararg coppie: Pair<String, Any>) =
        jsonfnz(ex, codice, JSONObject().apply { for ((k, v) in coppie) put(k, v) }.toString())

    // appinfo.php?pacchetto=: metadati; un pacchetto assente o tolto risponde esiste=false.
    private fun infofnz(ex: HttpExchange) {
        val codice = parametrifnz(ex.requestURI.rawQuery)["pacchetto"] ?: ""
        registro.add("appinfo $codice")
        val p = pacchettoattivofnz(codice)
        val messaggio = when {
            p == null -> "Il pacchetto $codice non esiste o e' stato rimosso."
            p.scaduto -> "Il pacchetto $codice e' scaduto."
            else -> ""
        }
        rispondifnz(ex, 200, "esito" to true, "esiste" to (p != null), "scaduto" to (p?.scaduto == true),
            "protetto" to (p?.password != null), "dimensione" to (p?.bytes?.size ?: -1), "sha256" to (p?.sha256 ?: ""),
            "nomefile" to (p?.nomefile ?: ""), "estensione" to (p?.estensione ?: ""), "gdpr" to (p?.gdpr == true),
            "monouso" to (p?.monouso == true), "messaggio" to messaggio)
    }

    // appsblocca.php (POST pacchetto[, password]) -> token per scaricare e confermare.
    private fun sbloccafnz(ex: HttpExchange) {
        val par = parametrifnz(String(corpofnz(ex), Charsets.UTF_8))
        val codice = par["pacchetto"] ?: ""
        registro.add("appsblocca $codice")
        val p = pacchettoattivofnz(codice)
        val errore = when {
            p == null -> "Il pacchetto $codice non esiste o e' stato rimosso."
            p.scaduto -> "Il pacchetto $codice e' scaduto."
            p.password != null && par["password"] != p.password -> "Password errata per il pacchetto $codice."
            else -> null
        }
        if (errore != null) return rispondifnz(ex, 403, "esito" to false, "token" to "", "messaggio" to errore)
        val token = ByteArray(16).also { casuale.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        p!!.tokenvalidi.add(token)
        rispondifnz(ex, 200, "esito" to true, "token" to token, "messaggio" to "")
    }

    private fun pacchettotokenfnz(par: Map<String, String>): Pacchetto? =
        pacchettoattivofnz(par["pacchetto"])?.takeIf { par["token"] in it.tokenvalidi }

    // appscarica.php?pacchetto&token: il file, con Range; solo con un token dato da appsblocca.
    private fun scaricafnz(ex: HttpExchange) {
        val p = pacchettotokenfnz(parametrifnz(ex.requestURI.rawQuery))
            ?: return testofnz(ex, 403, "Token non valido per questo pacchetto.")
        ex.responseHeaders.set("Content-Type", "application/octet-stream")
        server.inviafnz(ex, p.bytes.size.toLong(), true) { pos, buf, n -> System.arraycopy(p.bytes, pos.toInt(), buf, 0, n) }
    }

    // appconferma.php (POST pacchetto, token): scarico confermato; un monouso sparisce.
    private fun confermafnz(ex: HttpExchange) {
        val par = parametrifnz(String(corpofnz(ex), Charsets.UTF_8))
        val p = pacchettotokenfnz(par) ?: return rispondifnz(ex, 403, "esito" to false)
        allaconfermafnz?.invoke(p.codice)
        registro.add("appconferma ${p.codice}")
        if (p.monouso) p.rimosso = true
        p.tokenvalidi.clear()
        rispondifnz(ex, 200, "esito" to true)
    }

    // appcarica.php (POST multipart): un blocco di un biglietto, messo al suo indice; con tutti i
    // blocchi il file e' composto e la risposta lo dice (completato).
    private fun caricafnz(ex: HttpExchange) {
        val tipo = ex.requestHeaders.getFirst("Content-Type") ?: ""
        val confine = tipo.substringAfter("boundary=", "").trim('"')
        val campi = if (confine.isEmpty()) emptyMap() else multipartfnz(corpofnz(ex), confine)
        fun campo(n: String) = campi[n]?.let { String(it, Charsets.UTF_8) } ?: ""
        val b = biglietti[campo("pacchetto")]
        val indice = campo("indice").toIntOrNull() ?: -1
        val nblocchi = campo("totaleblocchi").toIntOrNull() ?: 0
        val totale = campo("totale").toLongOrNull() ?: -1L
        val parte = campi["parte"]
        val errore = when {
            b == null || b.token != campo("token") -> "Biglietto o token non valido."
            b.file != null -> "Questo biglietto e' gia' stato usato."
            parte == null || indice !in 0 until nblocchi -> "Blocco non valido."
            else -> null
        }
        if (errore != null) {
            rifiutati.add("${campo("pacchetto")} $indice")
            return rispondifnz(ex, if (b == null) 403 else 409, "esito" to false, "completato" to false, "messaggio" to errore)
        }
        b!!.blocchi[indice] = parte!!
        b.arrivi.merge(indice, 1, Int::plus)
        b.nomefile = campo("nomefile")
        registro.add("appcarica ${b.codice} $indice")
        if (ritardobloccoms > 0) Thread.sleep(ritardobloccoms)
        synchronized(b) {
            if (b.file == null && (0 until nblocchi).all { b.blocchi.containsKey(it) }) {
                val file = (0 until nblocchi).fold(ByteArray(0)) { a, i -> a + b.blocchi[i]!! }
                if (file.size.toLong() == totale) b.file = file
            }
        }
        rispondifnz(ex, 200, "esito" to true, "completato" to (b.file != null), "messaggio" to "")
    }

    companion object {
        fun shafnz(b: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

        /** multipart/form-data -> nome del campo -> contenuto (byte esatti, senza il CRLF finale). */
        fun multipartfnz(corpo: ByteArray, confine: String): Map<String, ByteArray> {
            val campi = HashMap<String, ByteArray>()
            val sep = "--$confine".toByteArray()
            var i = indicefnz(corpo, sep, 0)
            while (i >= 0) {
                val inizio = i + sep.size
                if (corpo.size >= inizio + 2 && corpo[inizio] == '-'.code.toByte() && corpo[inizio + 1] == '-'.code.toByte()) break
                val fine = indicefnz(corpo, sep, inizio).takeIf { it >= 0 } ?: break
                val testa = indicefnz(corpo, "\r\n\r\n".toByteArray(), inizio)
                if (testa in 0 until fine) {
                    val intestazioni = String(corpo, inizio, testa - inizio, Charsets.UTF_8)
                    val nome = Regex("name=\"([^\"]*)\"").find(intestazioni)?.groupValues?.get(1)
                    if (nome != null) campi[nome] = corpo.copyOfRange(testa + 4, maxOf(testa + 4, fine - 2))
                }
                i = fine
            }
            return campi
        }

        private fun indicefnz(a: ByteArray, cerca: ByteArray, da: Int): Int {
            var i = da
            while (i <= a.size - cerca.size) {
                var j = 0
                while (j < cerca.size && a[i + j] == cerca[j]) j++
                if (j == cerca.size) return i
                i++
            }
            return -1
        }
    }
}
