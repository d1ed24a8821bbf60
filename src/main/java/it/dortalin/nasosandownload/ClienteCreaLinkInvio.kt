/*
 * Uploads a file to the bridge script one chunk per HTTP request, with the multipart/form-data
 * body assembled byte by byte. The caller opens a connection to the address from urlcaricafnz,
 * calls scriviparteinviofnz to send one chunk's fields and bytes, then calls leggirispostainviofnz
 * to turn the reply into a RispostaInvioParte. A 503 reply yields a retry delay instead of a
 * parsed body. Neither method sets the request method or disconnects, so both are left to the
 * caller.
 */
package it.dortalin.nasosandownload

import org.json.JSONObject
import java.net.HttpURLConnection

// Invio file verso CreaLink attraverso il ponte: lo script appcarica.php
// riceve i blocchi in multipart/form-data costruito a mano.
object ClienteCreaLinkInvio {

    fun urlcaricafnz(base: String): String {
        return base.trim().trimEnd('/') + "/appcarica.php"
    }

    /**
     * Writes one text field: the boundary line, the disposition header, a blank line, then the
     * value and a closing CRLF.
     */
    private fun campotestofnz(out: java.io.ByteArrayOutputStream, boundary: String,
                              nome: String, valore: String) {
        out.write("--$boundary\r\n".toByteArray(Charsets.UTF_8))
        out.write("Content-Disposition: form-data; name=\"$nome\"\r\n\r\n".toByteArray(Charsets.UTF_8))
        out.write((valore + "\r\n").toByteArray(Charsets.UTF_8))
    }

    // Scrive il corpo multipart di una parte sulla connessione gia' aperta.
    fun scriviparteinviofnz(conn: HttpURLConnection, pacchetto: String, token: String,
                        indice: Int, totaleblocchi: Int, totale: Long,
                        nomefile: String, dati: ByteArray) {
        // Built from nanoTime so each request gets its own boundary.
        val boundary = "----DortaLinInvio" + System.nanoTime() + "----"
        // The whole body is built in memory so its exact byte length is known before streaming.
        val out = java.io.ByteArrayOutputStream()
        campotestofnz(out, boundary, "pacchetto", pacchetto)
        campotestofnz(out, boundary, "token", token)
        campotestofnz(out, boundary, "indice", indice.toString())
        campotestofnz(out, boundary, "totaleblocchi", totaleblocchi.toString())
        campotestofnz(out, boundary, "totale", totale.toString())
        campotestofnz(out, boundary, "nomefile", nomefile)
        out.write("--$boundary\r\n".toByteArray(Charsets.UTF_8))
        out.write("Content-Disposition: form-data; name=\"parte\"; filename=\"blocco.bin\"\r\n".toByteArray(Charsets.UTF_8))
        out.write("Content-Type: application/octet-stream\r\n\r\n".toByteArray(Charsets.UTF_8))
        out.write(dati)
        out.write("\r\n".toByteArray(Charsets.UTF_8))
        // The trailing "--" after the boundary ends the multipart body.
        out.write("--$boundary--\r\n".toByteArray(Charsets.UTF_8))
        val corpo = out.toByteArray()
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        conn.setRequestProperty("Cache-Control", "no-store")
        // Fixes Content-Length to the body size. It has to be set before outputStream is opened.
        conn.setFixedLengthStreamingMode(corpo.size)
        conn.outputStream.use { it.write(corpo) }
    }

    // Legge la risposta JSON (anche sugli errori HTTP) di una singola parte.
    fun leggirispostainviofnz(conn: HttpURLConnection): RispostaInvioParte {
        // If reading the code throws, -1 sends the reply down the errorStream path below.
        val codice = try { conn.responseCode } catch (_: Exception) { -1 }
        // 503: il corpo non viene letto; si riporta l'attesa di Retry-After
        // in ms (0 se assente o non numerica).
        if (codice == 503) {
            val ra = try { conn.getHeaderField("Retry-After") } catch (_: Exception) { null }
            // Retry-After "5" gives 5000 ms. A date form or a missing header gives 0.
            val ms = ra?.trim()?.toLongOrNull()?.times(1000) ?: 0L
            // Arguments are in the same order as below: esito, completato, code, wait in ms,
            // message.
            return RispostaInvioParte(false, false, 503, ms, "")
        }
        val flusso = if (codice in 200..299) conn.inputStream else conn.errorStream
        // Read errors become empty text, which then fails JSON parsing and takes the catch branch.
        val testo = try { flusso?.bufferedReader()?.readText() ?: "" } catch (_: Exception) { "" }
        return try {
            val j = JSONObject(testo)
            RispostaInvioParte(j.optBoolean("esito", false), j.optBoolean("completato", false),
                codice, 0L, j.optString("messaggio", ""))
        } catch (_: Exception) {
            // A non-JSON body keeps the HTTP code but reports both flags false and no wait.
            RispostaInvioParte(false, false, codice, 0L, "")
        }
    }
}
