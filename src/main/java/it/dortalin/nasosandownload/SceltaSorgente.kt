/*
 * Turns a QR scan or a file pick into data for the caller. bigliettopontefnz checks a
 * colon-separated text and builds a BigliettoPonte. rememberScansionaQrFnz registers the scanner
 * launcher and returns a lambda that starts it; a valid ticket goes to onTrovato, and any other
 * text gives an error notice. rememberSelezionaFileFnz works the same way for any document.
 */
package it.dortalin.nasosandownload

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

// Riconosce il nostro biglietto di invio in formato QR:
// "nspt:1:<indirizzo>:<porta>:<token>"
fun bigliettopontefnz(testo: String): BigliettoPonte? {
    // Any exception during parsing also yields null, so callers only ever see a BigliettoPonte or
    // null.
    return try {
        // Splitting on every ':' means no field may contain a colon. "nspt:1:ab:30:xy" gives five
        // parts, but a token with one more ':' gives six and is rejected.
        val parti = testo.split(":")
        if (parti.size != 5) return null

        val prefisso = "nspt"

        // The version field must be exactly "1", so "nspt:2:ab:30:xy" is rejected.
        if (parti[0] != prefisso || parti[1] != "1") return null

        val indirizzo = parti[2]
        // A non-numeric or out-of-range Int port rejects the whole ticket instead of throwing.
        val porta = parti[3].toIntOrNull() ?: return null
        val tokenponte = parti[4]

        // An empty address or token, or a port of zero or below, counts as unrecognised.
        if (indirizzo.isEmpty() || porta <= 0 || tokenponte.isEmpty()) return null

        // For "nspt:1:ab:30:xy" this gives address "ab", port 30 and token "xy".
        BigliettoPonte(indirizzo, porta, tokenponte)
    } catch (_: Exception) {
        null
    }
}

@Composable
fun rememberScansionaQrFnz(
    onTrovato: (BigliettoPonte) -> Unit
): () -> Unit {
    // The launcher has to be registered during composition. The returned lambda only starts the
    // scan, so it can be called from a click handler.
    val lanciatoreqr = rememberLauncherForActivityResult(ScanContract()) { risultato ->
        val contenuto = risultato.contents
        // Scansione annullata: nessun contenuto, nessun avviso
        if (contenuto != null) {
            val biglietto = bigliettopontefnz(contenuto)
            if (biglietto != null) {
                onTrovato(biglietto)
            } else {
                // Only a non-null text that fails to parse reaches this notice.
                mostraavvisofnz("QR non riconosciuto: non è un biglietto di invio valido.", CategoriaAvviso.errore)
            }
        }
    }

    // Each call builds fresh ScanOptions that accept QR codes only, with no beep and a free
    // orientation.
    return {
        val opzioni = ScanOptions()
        opzioni.setDesiredBarcodeFormats(ScanOptions.QR_CODE)
        opzioni.setBeepEnabled(false)
        opzioni.setOrientationLocked(false)
        lanciatoreqr.launch(opzioni)
    }
}

@Composable
fun rememberSelezionaFileFnz(
    onSelezionato: (Uri) -> Unit
): () -> Unit {
    val lanciatorefile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) onSelezionato(uri)
    }
    return { lanciatorefile.launch(arrayOf("*/*")) }
}
