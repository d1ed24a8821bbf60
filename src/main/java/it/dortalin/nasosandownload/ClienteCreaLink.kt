/*
 * Talks to a PHP bridge over HTTP. infofnz fetches a package's metadata, sbloccafnz trades an
 * optional password for a token, and confermafnz confirms the download. urlscaricafnz only builds
 * the download address from package and token. Each network call opens its connection through
 * SondaServer.apriconnessionefnz and reads the body even on HTTP errors. It parses that body as
 * JSON, with defaults for missing keys, and disconnects in finally. Exceptions never reach the
 * caller: infofnz and sbloccafnz return ok false with the exception class and text in messaggio,
 * and confermafnz returns false.
 */
package it.dortalin.nasosandownload

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URLEncoder

// Client HTTP verso il ponte CreaLink.
// Chiamate:
//   1. appinfo.php    -> metadati del pacchetto
//   2. appsblocca.php -> password -> token
//   3. appconferma.php-> conferma dello scarico
//   appscarica.php    -> URL dello scaricamento
object ClienteCreaLink {

    // Metadati di un pacchetto restituiti da appinfo.php.
    class InfoCreaLink(
        val ok: Boolean,
        val esiste: Boolean,
        val scaduto: Boolean,
        val protetto: Boolean,
        val dimensione: Long,
        val sha256: String,
        val nomefile: String,
        val estensione: String,
        val gdpr: Boolean,
        val monouso: Boolean,
        val messaggio: String
    )

    /**
     * Result of sbloccafnz: ok mirrors the "esito" key, and token is empty when the key is missing
     * or the call failed.
     */
    class SbloccaCreaLink(
        val ok: Boolean,
        val token: String,
        val messaggio: String
    )

    /**
     * Trims whitespace and every trailing slash first, so " srv// " with "appinfo.php" becomes
     * "srv/appinfo.php" and never has a doubled slash.
     */
    private fun unisciurlfnz(base: String, script: String): String {
        val pulito = base.trim().trimEnd('/')
        return "$pulito/$script"
    }

    // Legge la risposta JSON del ponte anche nei casi di errore HTTP.
    private fun leggitestofnz(conn: HttpURLConnection): String {
        // Outside 200..299 the body comes from errorStream, since reading inputStream there
        // throws. A null stream gives an empty string, which makes the callers' JSONObject throw
        // and take their catch branch.
        val flusso = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
        return flusso?.bufferedReader()?.readText() ?: ""
    }

    // 1) Metadati del pacchetto (appinfo.php).
    fun infofnz(base: String, pacchetto: String): InfoCreaLink {
        var conn: HttpURLConnection? = null
        return try {
            // Encoding keeps spaces, "&" or "=" in the package name from splitting the query
            // string.
            val pacchettocodificato = URLEncoder.encode(pacchetto, "UTF-8")
            conn = SondaServer.apriconnessionefnz(null, "${unisciurlfnz(base, "appinfo.php")}?pacchetto=$pacchettocodificato")
            conn.setRequestProperty("Cache-Control", "no-store")
            val testo = leggitestofnz(conn)
            // An empty or non-JSON body throws here, so the caller gets the failure result built
            // in catch instead.
            val j = JSONObject(testo)
            // Missing keys fall back to false, an empty string or dimensione -1, so a reply of {}
            // yields ok false with size -1.
            InfoCreaLink(
                ok = j.optBoolean("esito", false),
                esiste = j.optBoolean("esiste", false),
                scaduto = j.optBoolean("scaduto", false),
                protetto = j.optBoolean("protetto", false),
                dimensione = j.optLong("dimensione", -1L),
                sha256 = j.optString("sha256", ""),
                nomefile = j.optString("nomefile", ""),
                estensione = j.optString("estensione", ""),
                gdpr = j.optBoolean("gdpr", false),
                monouso = j.optBoolean("monouso", false),
                messaggio = j.optString("messaggio", "")
            )
        } catch (e: Exception) {
            // Nome e messaggio dell'eccezione nel testo dell'errore.
            val dettaglio = "${e.javaClass.simpleName}: ${e.message ?: ""}"
            // Same shape as a server reply with every flag false and size -1, so callers can
            // branch on ok alone.
            InfoCreaLink(false, false, false, false, -1L, "", "", "", false, false,
                "Connessione al sito CreaLink non riuscita ($dettaglio)")
        } finally {
            // Errors from disconnect are swallowed so they cannot replace the result already
            // produced by try or catch.
            try { conn?.disconnect() } catch (_: Exception) {}
        }
    }

    // 2) Sblocco file protetto: password -> token (appsblocca.php).
    fun sbloccafnz(base: String, pacchetto: String, password: String?): SbloccaCreaLink {
        var conn: HttpURLConnection? = null
        return try {
            conn = SondaServer.apriconnessionefnz(null, unisciurlfnz(base, "appsblocca.php"))
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            conn.setRequestProperty("Cache-Control", "no-store")
            val corpo = StringBuilder()
            corpo.append("pacchetto=").append(URLEncoder.encode(pacchetto, "UTF-8"))
            // A null or empty password is left out of the form entirely rather than sent as an
            // empty field.
            if (!password.isNullOrEmpty()) {
                corpo.append("&password=").append(URLEncoder.encode(password, "UTF-8"))
            }
            // use closes the stream, which finishes sending the body before leggitestofnz asks for
            // the response code.
            conn.outputStream.use { it.write(corpo.toString().toByteArray(Charsets.UTF_8)) }
            val testo = leggitestofnz(conn)
            val j = JSONObject(testo)
            SbloccaCreaLink(
                ok = j.optBoolean("esito", false),
                token = j.optString("token", ""),
                messaggio = j.optString("messaggio", "")
            )
        } catch (e: Exception) {
            val dettaglio = "${e.javaClass.simpleName}: ${e.message ?: ""}"
            SbloccaCreaLink(false, "", "Richiesta di sblocco al sito CreaLink non riuscita ($dettaglio)")
        } finally {
            try { conn?.disconnect() } catch (_: Exception) {}
        }
    }

    // 3) Conferma dello scarico (appconferma.php). Ritorna l'esito.
    fun confermafnz(base: String, pacchetto: String, token: String): Boolean {
        var conn: HttpURLConnection? = null
        return try {
            conn = SondaServer.apriconnessionefnz(null, unisciurlfnz(base, "appconferma.php"))
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            val corpo = "pacchetto=" + URLEncoder.encode(pacchetto, "UTF-8") +
                "&token=" + URLEncoder.encode(token, "UTF-8")
            conn.outputStream.use { it.write(corpo.toByteArray(Charsets.UTF_8)) }
            val testo = leggitestofnz(conn)
            // A reply without "esito" counts as not confirmed.
            JSONObject(testo).optBoolean("esito", false)
        } catch (_: Exception) {
            // Any exception, network or parsing, collapses to false with no detail kept.
            false
        } finally {
            try { conn?.disconnect() } catch (_: Exception) {}
        }
    }

    // URL dello scaricamento (appscarica.php) con pacchetto e token.
    fun urlscaricafnz(base: String, pacchetto: String, token: String): String {
        // Builds a string only, with no network access. Both values are encoded so a token
        // containing "&" or "+" survives the query string.
        val pacchettocodificato = URLEncoder.encode(pacchetto, "UTF-8")
        val tokencodificato = URLEncoder.encode(token, "UTF-8")
        return "${unisciurlfnz(base, "appscarica.php")}?pacchetto=$pacchettocodificato&token=$tokencodificato"
    }
}
