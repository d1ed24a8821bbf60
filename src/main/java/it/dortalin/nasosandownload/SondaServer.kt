/*
 * Probes a download address before fetching it by sending a one-byte Range request and reading the
 * total size, file name, MIME type, ETag/Last-Modified and whether partial requests are honoured.
 * sondafnz drives the flow: each hop opens a connection through apriconnessionefnz on the same
 * Network and follows 301/302/303/307/308 responses by hand. From the final response it builds a
 * RisultatoSonda, taking the name from nomefilefnz. The other public functions only format log and
 * user messages when a server refuses, using data from GestoreReti.
 */
package it.dortalin.nasosandownload

import android.content.Context
import android.net.Network
import android.net.Uri
import android.webkit.MimeTypeMap
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder

// Sonda: chiede al server dimensione, nome del file, tipo,
// ETag/Last-Modified e appoggio ai frammenti (Range).
object SondaServer {

    val agenteutente = "Mozilla/5.0 (Linux; Android) DortaLinDownload"

    /**
     * The probe loop runs maxreindirizzamenti + 1 times: the first request plus up to 8 redirects.
     * A ninth redirect ends with "Troppi reindirizzamenti".
     */
    val maxreindirizzamenti = 8

    // Apre (senza connettere) la connessione verso indirizzo, sulla rete
    // indicata se presente.
    fun apriconnessionefnz(rete: Network?, indirizzo: String): HttpURLConnection {
        val url = URL(indirizzo)
        // With a Network the socket is opened through that specific network rather than the
        // default route. Schemes not served by HttpURLConnection make the cast throw, which
        // sondafnz catches as a failed connection.
        val conn = (if (rete != null) rete.openConnection(url) else url.openConnection())
            as HttpURLConnection
        // Inoltro manuale dei reindirizzamenti (facciamo noi la catena).
        conn.instanceFollowRedirects = false
        conn.connectTimeout = glotimeoutconnessionems
        conn.readTimeout = glotimeoutletturams
        conn.setRequestProperty("User-Agent", agenteutente)
        // Niente compressione: i frammenti sono byte diretti.
        conn.setRequestProperty("Accept-Encoding", "identity")
        return conn
    }

    // Dettaglio per il log di un rifiuto del server: URL, rete, intestazioni
    // (senza Set-Cookie) e inizio del corpo d'errore. Legge errorStream senza
    // far uscire l'eccezione. Limitato a 1500 caratteri per non riempire il log.
    fun dettaglirifiutofnz(c: Context, conn: HttpURLConnection, id: Int,
                           indirizzo: String, taglia: Long): String {
        val out = StringBuilder()
        try {
            out.append("url=").append(indirizzo)
            out.append(" taglia=").append(taglia)
            out.append(" rete=").append(nomereteperlogfnz(id))
            out.append(" legata=").append(if (GestoreReti.reteperbindfnz(c, id) != null) "si" else "no")
            out.append(" vpn=").append(if (GestoreReti.vpnattivafnz(c)) "si" else "no")
            out.append(" agente=").append(agenteutente)
        } catch (e: Exception) {
            out.append(" (dati rete non leggibili: ").append(e.javaClass.simpleName).append(")")
        }
        try {
            out.append(" | intestazioni:")
            for ((chiave, valori) in conn.headerFields) {
                // In HttpURLConnection.headerFields the null key holds the status line, so
                // skipping it leaves only real headers.
                if (chiave == null || chiave.equals("Set-Cookie", true)) continue
                out.append(" ").append(chiave).append("=").append(valori.joinToString(","))
            }
        } catch (e: Exception) { out.append(" (intestazioni non leggibili)") }
        var corpo = ""
        try {
            // errorStream is null when there is no error body, leaving corpo empty. A single read
            // takes at most 300 bytes and may return fewer.
            conn.errorStream?.use { ins ->
                val tampone = ByteArray(300)
                val letti = ins.read(tampone)
                if (letti > 0) corpo = String(tampone, 0, letti, Charsets.UTF_8)
            }
            out.append(" | risposta=").append(corpo.replace("\r", " ").replace("\n", " ").trim())
        } catch (e: Exception) { out.append(" | risposta non leggibile") }
        var riga = out.toString()
        if (riga.length > 1500) riga = riga.substring(0, 1500)
        return riga
    }

    /**
     * Any id other than idwifi is reported as mobile data.
     */
    fun nomereteperlogfnz(id: Int): String =
        if (id == GestoreReti.idwifi) "Wi-Fi" else "dati mobili"

    // Motivo leggibile per l'utente sul rifiuto del server, completato da
    // causacompletafnz.
    fun messaggiorifiutofnz(c: Context, codice: Int, id: Int): String {
        val rete = nomereteperlogfnz(id)
        val messaggio = "Il server del test ha negato l'accesso ($codice) sulla connessione $rete: " +
            "controlla l'indirizzo del sito di prova e il token. Il dettaglio completo e' nel log."
        return GestoreReti.causacompletafnz(c, messaggio)
    }

    // Esegue la sonda seguendo i reindirizzamenti manualmente, aprendo ogni
    // hop sulla stessa rete.
    fun sondafnz(rete: Network?, indirizzo: String): RisultatoSonda {
        var url = indirizzo
        repeat(maxreindirizzamenti + 1) {
            var conn: HttpURLConnection? = null
            // Because repeat is inline, this return leaves sondafnz itself with the try's value.
            // Only return@repeat moves on to the next hop, and finally disconnects each hop before
            // the next one opens.
            return try {
                conn = apriconnessionefnz(rete, url)
                // Chiediamo un pezzetto minimo: basta a farsi dare le
                // intestazioni e la taglia totale.
                conn.setRequestProperty("Range", "bytes=0-0")
                // Reading responseCode performs the request, so the Range header must already be
                // set.
                val hcodice = conn.responseCode
                if (ereindirizzamentofnz(hcodice)) {
                    val destinazione = conn.getHeaderField("Location")
                    if (destinazione.isNullOrEmpty()) {
                        return fallitafnz("Reindirizzamento senza destinazione")
                    }
                    // A relative Location resolves against the current hop, so path /x/y with
                    // "../z" becomes /z on the same host. An absolute Location replaces the
                    // address entirely.
                    url = URL(URL(url), destinazione).toString()
                    return@repeat
                }
                val hetag = conn.getHeaderField("ETag") ?: ""
                val hlastmod = conn.getHeaderField("Last-Modified") ?: ""
                val tipogrezzo = conn.contentType ?: "application/octet-stream"
                // "text/html; charset=utf-8" becomes "text/html". A blank type falls back to
                // octet-stream.
                val lmime = tipogrezzo.substringBefore(";").trim().ifEmpty { "application/octet-stream" }
                // The name is derived from the final address after redirects, not from the one
                // originally passed in.
                val risNomefile = nomefilefnz(conn.getHeaderField("Content-Disposition"), url, lmime)
                when (hcodice) {
                    HttpURLConnection.HTTP_PARTIAL -> {
                        // Content-Range: bytes 0-0/TAGLIA_TOTALE
                        val crange = (conn.getHeaderField("Content-Range") ?: "")
                            .substringAfterLast("/", "").trim()
                        val taglia = crange.toLongOrNull() ?: -1L
                        RisultatoSonda(true, "", taglia, taglia > 0, risNomefile, lmime, hetag, hlastmod, url)
                    }
                    HttpURLConnection.HTTP_OK -> {
                        // 200 = il server ignora Range: niente frammenti.
                        RisultatoSonda(true, "", conn.contentLengthLong, false, risNomefile, lmime,
                            hetag, hlastmod, url)
                    }
                    // 416 on a 0-0 range is read as an empty file: size 0 and no fragments.
                    416 -> {
                        // File di taglia nulla.
                        RisultatoSonda(true, "", 0L, false, risNomefile, lmime, hetag, hlastmod, url)
                    }
                    else -> fallitafnz("Il server ha risposto con errore $hcodice")
                }
            } catch (e: Exception) {
                // Malformed addresses, timeouts and I/O errors all end the probe here, with no
                // further hops.
                fallitafnz("Connessione non riuscita: ${e.message ?: e.javaClass.simpleName}")
            } finally {
                try {
                    conn?.disconnect()
                } catch (e: Exception) {}
            }
        }
        return fallitafnz("Troppi reindirizzamenti")
    }

    private fun fallitafnz(messaggio: String) =
        RisultatoSonda(false, messaggio, -1L, false, "", "", "", "", "")

    // Nome file: prima Content-Disposition, poi l'ultimo segmento dell'URL.
    private fun nomefilefnz(disposizione: String?, url: String, mime: String): String {
        var nome: String? = null
        if (disposizione != null) {
            // Matches the extended form, e.g. filename*=UTF-8''report%20finale.pdf gives "report
            // finale.pdf". URLDecoder also turns '+' into a space, and a decoding failure leaves
            // nome null so the plain form is tried.
            Regex("""filename\*\s*=\s*[^']*'[^']*'([^;]+)""", RegexOption.IGNORE_CASE)
                .find(disposizione)?.let { nome = runCatching {
                    URLDecoder.decode(it.groupValues[1].trim(), "UTF-8") }.getOrNull() }
            if (nome == null) {
                // Plain form: filename="a.zip" gives a.zip, with the surrounding quotes dropped
                // and the match stopping at ';' or '"'.
                Regex("""filename\s*=\s*"?([^";]+)"?""", RegexOption.IGNORE_CASE)
                    .find(disposizione)?.let { nome = it.groupValues[1].trim() }
            }
        }
        // An empty name from the header also falls back to the last segment of the final URL.
        if (nome.isNullOrEmpty()) {
            nome = runCatching { Uri.parse(url).lastPathSegment }.getOrNull()
        }
        var finale = sanificanomefilefnz(nome ?: "")
        // A dot anywhere in the name counts as an extension. For example, "report" with mime
        // application/pdf becomes "report.pdf", while a name that has a dot is left unchanged.
        if (!finale.contains('.')) {
            val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)
            if (!ext.isNullOrEmpty()) finale = "$finale.$ext"
        }
        return finale
    }

    /**
     * Only these five codes count as redirects. Others, such as 300 or 304, reach the error branch
     * of sondafnz.
     */
    fun ereindirizzamentofnz(codice: Int): Boolean =
        codice == 301 || codice == 302 || codice == 303 || codice == 307 || codice == 308
}
