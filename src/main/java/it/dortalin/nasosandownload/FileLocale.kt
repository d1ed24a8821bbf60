package it.dortalin.nasosandownload

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

// Legge nome e dimensione di un file locale indicato da un Uri
fun informazionifilelocalefnz(c: Context, uri: Uri): Pair<String, Long>? {
    var nome = ""
    var dim = -1L
    try {
        c.contentResolver.query(uri, null, null, null, null)?.use { cur ->
            val iNome = cur.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            val iDim = cur.getColumnIndex(OpenableColumns.SIZE)
            if (cur.moveToFirst()) {
                if (iNome >= 0) nome = cur.getString(iNome) ?: ""
                if (iDim >= 0) dim = cur.getLong(iDim)
            }
        }
    } catch (e: Exception) { return null }
    // se la dimensione non è nota, la si legge dal descrittore del file
    try {
        if (dim < 0) c.contentResolver.openFileDescriptor(uri, "r")?.use { dim = it.statSize }
    } catch (e: Exception) { return null }
    if (dim < 0) return null
    return Pair(sanificanomefilefnz(nome.ifEmpty { "file" }), dim)
}
