/*
 * Helpers for the create-link mode. They take the package slug from a link under a configured
 * domain, derive a file name and MIME type for it, and hash a file already on disk with SHA-256
 * through its FileChannel. FinestraPasswordCreaLinkFnz shows a password dialog whenever
 * RichiestaPasswordCreaLink.corrente holds a request, and it sends the typed text, or null on
 * cancel, back through rispondifnz.
 */
package it.dortalin.nasosandownload

import android.webkit.MimeTypeMap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardType
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.security.MessageDigest

// Traduce il link https://dominio/pacchetto nello slug del pacchetto
fun pacchettocrealinkfnz(url: String, dominio: String): String? {
    val d = dominio.trim().trimEnd('/')
    if (d.isEmpty()) return null
    val u = url.trim()
    if (!u.startsWith(d, ignoreCase = true)) return null
    val resto = u.substring(d.length)
    if (!resto.startsWith("/")) return null
    val s = resto.substring(1).trimEnd('/')
    // slug di un solo segmento, niente parametri o frammenti
    if (s.isEmpty() || s.contains("/") || s.contains("?") || s.contains("#")) return null
    return s
}

// nomefile dal campo (o il pacchetto se vuoto); se privo di estensione, aggiunge quella indicata
fun nomefilecrealinkfnz(nomefile: String, estensione: String, pacchetto: String): String {
    val base = sanificanomefilefnz(nomefile.ifEmpty { pacchetto })
    // Any dot in the sanitized name counts as an extension. With nomefile empty, pacchetto "abc"
    // and estensione ".zip" the result is "abc.zip", but a name like "v1.2" gets nothing appended.
    return if (!base.contains('.') && estensione.isNotEmpty()) "$base.${estensione.trimStart('.')}" else base
}

// MIME dall'estensione; se sconosciuto, application/octet-stream
fun mimedaestensionecrealinkfnz(estensione: String): String {
    if (estensione.isEmpty()) return "application/octet-stream"
    return MimeTypeMap.getSingleton()
        .getMimeTypeFromExtension(estensione.trimStart('.').lowercase())
        ?: "application/octet-stream"
}

// Calcola lo SHA-256 del file già su disco, leggendolo a blocchi di 64 KiB
fun calcolasha256crealinkfnz(canale: FileChannel?): String {
    canale ?: return ""
    val digest = MessageDigest.getInstance("SHA-256")
    val buf = ByteBuffer.allocate(65536)
    var posizione = 0L
    while (true) {
        buf.clear()
        // The positional read leaves the channel's own position untouched. A result of -1 at end
        // of file, or 0, ends the loop.
        val letti = canale.read(buf, posizione)
        if (letti <= 0) break
        buf.flip()
        val tmp = ByteArray(letti)
        buf.get(tmp)
        digest.update(tmp)
        posizione += letti
    }
    val sb = StringBuilder()
    // Each byte becomes two lowercase hex digits, which gives a 64-character string.
    for (b in digest.digest()) sb.append("%02x".format(b.toInt() and 0xFF))
    return sb.toString()
}

@Composable
fun FinestraPasswordCreaLinkFnz() {
    val richiesta = RichiestaPasswordCreaLink.corrente.value ?: return
    // The state is keyed on the request, so each new request starts with an empty field.
    val testo = remember(richiesta) { mutableStateOf("") }
    val messaggio = if (richiesta.messaggioerrore.isNotEmpty()) richiesta.messaggioerrore
                    else "Il pacchetto \"${richiesta.nome}\" è protetto da password."
    FinestraScelteFnz(
        titolo = "Password richiesta",
        messaggio = messaggio,
        pulsanti = listOf(
            PulsanteFinestra("Annulla", RuoloPulsante.annulla) { RichiestaPasswordCreaLink.rispondifnz(null) },
            PulsanteFinestra("Continua", RuoloPulsante.conferma) { RichiestaPasswordCreaLink.rispondifnz(testo.value) }),
        onIndietro = { RichiestaPasswordCreaLink.rispondifnz(null) }) {
        CampoTestoFnz(testo.value, true, KeyboardType.Password, true) { testo.value = it }
    }
}
