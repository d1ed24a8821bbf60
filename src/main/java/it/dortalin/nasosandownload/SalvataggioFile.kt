/*
 * Wraps the ContentResolver calls on the Downloads collection that a caller chains through one
 * Uri: create the entry, read back its name, open it for writing, then publish or delete it. Every
 * method catches exceptions and returns null, false or nothing instead of throwing, and only
 * creation and finalization log the error.
 */
package it.dortalin.nasosandownload

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore

/**
 * Salvataggio del file di output nella cartella Download, tramite MediaStore.
 *
 * Il file nasce con IS_PENDING=1; finalizzafnz() lo rende visibile a copia
 * completata. eliminafnz() elimina il record.
 */
object SalvataggioFile {

    /**
     * Returns the new entry's Uri, or null if insert fails. RELATIVE_PATH places it under the
     * public Download folder.
     */
    fun creafnz(c: Context, nome: String, mime: String): Uri? {
        return try {
            val v = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, nome)
                put(MediaStore.Downloads.MIME_TYPE, mime)
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
            c.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v)
        } catch (e: Exception) {
            GestoreLog.scrivilogfnz(c, "Salvataggio", "crea", "ERRORE", e.toString()); null
        }
    }

    /** Nome effettivamente assegnato al file. */
    fun nomeassegnatofnz(c: Context, uri: Uri): String? {
        return try {
            // The stored name can differ from the one passed to creafnz, so it is read back. A
            // missing row or any error yields null.
            c.contentResolver.query(uri, arrayOf(MediaStore.Downloads.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
        } catch (e: Exception) { null }
    }

    fun aprifnz(c: Context, uri: Uri): ParcelFileDescriptor? {
        // The "rw" mode lets the caller both write and read the descriptor. Returns null on any
        // failure.
        return try { c.contentResolver.openFileDescriptor(uri, "rw") } catch (e: Exception) { null }
    }

    fun finalizzafnz(c: Context, uri: Uri): Boolean {
        return try {
            val v = ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }
            // Success means at least one row changed. Zero rows returns false without a log entry.
            c.contentResolver.update(uri, v, null, null) > 0
        } catch (e: Exception) {
            GestoreLog.scrivilogfnz(c, "Salvataggio", "finalizza", "ERRORE", e.toString()); false
        }
    }

    fun eliminafnz(c: Context, uri: Uri) {
        // Errors are swallowed, so the caller cannot tell whether the entry was removed.
        try { c.contentResolver.delete(uri, null, null) } catch (e: Exception) { }
    }
}
