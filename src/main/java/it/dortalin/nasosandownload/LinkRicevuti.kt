/*
 * Turns a link received from outside into a new download. gestisciintentfnz takes the text of a
 * VIEW or SEND intent, estraiurlfnz pulls the first http(s) URL from it, and urlvalidofnz checks
 * it. GestoreDownload then either adds it or is found to hold it already. leggiappuntifnz reads
 * the clipboard for the paste path.
 */
package it.dortalin.nasosandownload

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import java.net.URL

/** Espressione del primo URL http/https in un testo libero (es. testo condiviso con un link). */
val gloespressioneurl = Regex("https?://[^\\s<>\"']+", RegexOption.IGNORE_CASE)

/** Restituisce il primo URL trovato nel testo, senza la punteggiatura che lo chiude nella frase, oppure null. */
internal fun estraiurlfnz(testo: String?): String? {
    if (testo.isNullOrEmpty()) return null
    return gloespressioneurl.find(testo)?.value?.trimEnd('.', ',', ';', ':', '!', '?', ')', ']', '}')
}

/** Verifica che l'URL sia http/https e abbia un host (validazione di anteprima, lato client). */
internal fun urlvalidofnz(testo: String): Boolean {
    if (!testo.startsWith("http://", true) && !testo.startsWith("https://", true)) return false
    return try {
        // A malformed URL throws here and ends in the catch as false.
        val u = URL(testo)
        !u.host.isNullOrEmpty()
    } catch (_: Exception) { false }
}

/** Ritorna il testo degli appunti senza spazi ai lati; null se vuoto o non leggibile. */
internal fun leggiappuntifnz(c: Context): String? {
    return try {
        val cm = c.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = cm.primaryClip ?: return null
        if (clip.itemCount == 0) return null
        // Only the first clip item is read, and coerceToText turns a non-text item into text where
        // it can.
        val t = clip.getItemAt(0).coerceToText(c)?.toString()
        t?.takeIf { it.isNotBlank() }?.trim()
    } catch (_: Exception) { null }
}

/**
 * Gestisce un intent (link aperto da un browser, o testo/link condiviso) e aggiunge il download.
 * Ritorna true se un link valido e' stato preso in carico.
 */
internal fun gestisciintentfnz(c: Context, intento: Intent?): Boolean {
    if (intento == null) return false
    val grezzo = when (intento.action) {
        Intent.ACTION_VIEW -> intento.dataString
        Intent.ACTION_SEND -> intento.getStringExtra(Intent.EXTRA_TEXT)
        else -> null
    }
    val url = estraiurlfnz(grezzo) ?: return false
    if (!urlvalidofnz(url)) return false
    // A duplicate still returns true, because the link was handled, and only a warning is shown.
    if (GestoreDownload.esisteurlfnz(url)) {
        mostraavvisofnz("Questo link è già nell'elenco.", CategoriaAvviso.avviso)
        return true
    }
    GestoreDownload.aggiungifnz(c, url)
    mostraavvisofnz("Download aggiunto.", CategoriaAvviso.informazione)
    return true
}
