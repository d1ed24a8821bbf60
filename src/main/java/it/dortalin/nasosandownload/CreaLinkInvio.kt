/*
 * Parses an upload link against a configured domain and returns the ticket and token as a
 * BigliettoInvio, or null when the link does not match. The link must be the domain followed by
 * exactly "/upload.php" (any case), with both query parameters present and non-empty. The fragment
 * is ignored.
 */
package it.dortalin.nasosandownload

import java.net.URLDecoder

// Estrae "biglietto" e "token" dal link https://dominio/upload.php?biglietto=...&token=...
fun pacchettoinviocrealinkfnz(url: String, dominio: String): BigliettoInvio? {
    val d = dominio.trim().trimEnd('/')
    if (d.isEmpty()) return null
    val u = url.trim()
    if (!u.startsWith(d, ignoreCase = true)) return null
    val resto = u.substring(d.length)
    if (!resto.startsWith("/")) return null
    val senzaSlash = resto.substring(1)
    val senzaFrammento = senzaSlash.substringBefore("#")
    val percorso = senzaFrammento.substringBefore("?")
    val query = if (senzaFrammento.contains("?")) senzaFrammento.substringAfter("?") else ""
    if (!percorso.equals("upload.php", ignoreCase = true)) return null
    var bigliettocodificato = ""
    var tokencodificato = ""
    for (parametro in query.split("&")) {
        val chiave = parametro.substringBefore("=")
        val valore = if (parametro.contains("=")) parametro.substringAfter("=") else ""
        // If a key repeats, the last value wins.
        if (chiave == "biglietto") bigliettocodificato = valore
        else if (chiave == "token") tokencodificato = valore
    }
    if (bigliettocodificato.isEmpty() || tokencodificato.isEmpty()) return null
    // i valori possono essere percent-codificati; se la decodifica fallisce si usano così come sono
    return try {
        BigliettoInvio(
            URLDecoder.decode(bigliettocodificato, "UTF-8"),
            URLDecoder.decode(tokencodificato, "UTF-8"))
    } catch (e: Exception) {
        // Reached when decoding throws, e.g. on a malformed escape such as "%zz".
        BigliettoInvio(bigliettocodificato, tokencodificato)
    }
}
