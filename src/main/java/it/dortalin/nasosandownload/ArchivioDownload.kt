/*
 * Keeps each download (VoceDownload) as one JSON file named after its id, and rebuilds the whole
 * list from those files. Saving copies every field, including etag, lastmod, range support, the
 * crealink options and the completed-block bitset stored as longs, into a temp file. That file is
 * then renamed onto stato_<id>.json. Loading parses only files with that name pattern, fills
 * absent keys with defaults, restores the bitset and recomputes the downloaded-byte counter. Save
 * and load both reset sporco, and every failure is logged through GestoreLog and never propagates
 * to the caller.
 */
package it.dortalin.nasosandownload

import android.content.Context
import java.io.File
import java.util.BitSet
import org.json.JSONArray
import org.json.JSONObject

// Persistenza dei download su disco: ogni download ha il suo stato come JSON
// in /files/download/, scritto su .tmp e poi rinominato.
object ArchivioDownload {

    /**
     * The download directory and any missing parents are created on demand, and the mkdirs result
     * is not checked.
     */
    fun cartellafnz(context: Context): File {
        val d = File(context.applicationContext.filesDir, "download")
        if (!d.exists()) d.mkdirs()
        return d
    }

    // Persiste lo stato di un download: scrive prima su .tmp, poi rinomina sul .json.
    fun salvafnz(context: Context, voce: VoceDownload) {
        try {
            val o = JSONObject().apply {
                put("id", voce.id)
                put("url", voce.url)
                put("nomefile", voce.nomefile)
                put("stato", voce.stato)
                put("totale", voce.totale)
                // The key "range" differs from the field name supportarange, and caricatuttifnz
                // reads the same key back.
                put("range", voce.supportarange)
                put("dimblocco", voce.dimblocco)
                put("mime", voce.mime)
                put("uri", voce.uri)
                put("etag", voce.etag)
                put("lastmod", voce.lastmod)
                put("messaggio", voce.messaggio)
                put("bytewifi", voce.bytesrete[0].get())
                put("bytedati", voce.bytesrete[1].get())
                put("creatoil", voce.creatoil)
                put("iscrealink", voce.iscrealink)
                put("pacchettocrealink", voce.pacchettocrealink)
                put("crealinkgdpr", voce.crealinkgdpr)
                put("crealinkmonouso", voce.crealinkmonouso)
                put("crealinkshaatteso", voce.crealinkshaatteso)
                val comp = JSONArray()
                // The words are copied under the BitSet's monitor, so other code locking the same
                // set cannot change it mid-copy.
                synchronized(voce.completati) {
                    for (w in voce.completati.toLongArray()) comp.put(w)
                }
                put("completati", comp)
            }
            val dir = cartellafnz(context)
            val fin = File(dir, "stato_${voce.id}.json")
            val tmp = File(dir, "stato_${voce.id}.tmp")
            tmp.writeText(o.toString(), Charsets.UTF_8)
            // When renaming over an existing .json fails, that file is deleted and the rename is
            // attempted a second time.
            if (!tmp.renameTo(fin)) {
                fin.delete()
                tmp.renameTo(fin)
            }
            // Reached only if writing raised no exception, so a save that throws keeps sporco set
            // for a later retry.
            voce.sporco = false
        } catch (e: Exception) {
            GestoreLog.scrivilogfnz(context, "Archivio", "salva ${voce.id}", "ERRORE", e.toString())
        }
    }

    // Carica tutti i download persistiti, dal più recente al più vecchio.
    fun caricatuttifnz(context: Context): List<VoceDownload> {
        val risultato = mutableListOf<VoceDownload>()
        try {
            val dir = cartellafnz(context)
            // A null listing, meaning the directory is unreadable, yields an empty list rather
            // than an error.
            val files = dir.listFiles() ?: return risultato
            for (f in files) {
                // Files ending in .tmp from an interrupted save are ignored here.
                if (!f.name.startsWith("stato_") || !f.name.endsWith(".json")) continue
                try {
                    val o = JSONObject(f.readText(Charsets.UTF_8))
                    // Both id and url are required: a missing one throws, and that single file is
                    // logged and skipped while the others still load.
                    val v = VoceDownload(o.getString("id"), o.getString("url"))
                    v.nomefile = o.optString("nomefile", "")
                    v.stato = o.optInt("stato", StatoDownload.pausa)
                    v.totale = o.optLong("totale", -1L)
                    v.supportarange = o.optBoolean("range", false)
                    v.dimblocco = o.optInt("dimblocco", 1024 * 1024)
                    // Missing keys get defaults: mime becomes application/octet-stream, dimblocco
                    // 1 MiB, totale -1 and range false.
                    v.mime = o.optString("mime", "application/octet-stream")
                    v.uri = o.optString("uri", "")
                    v.etag = o.optString("etag", "")
                    v.lastmod = o.optString("lastmod", "")
                    v.messaggio = o.optString("messaggio", "")
                    v.bytesrete[0].set(o.optLong("bytewifi", 0))
                    v.bytesrete[1].set(o.optLong("bytedati", 0))
                    v.creatoil = o.optLong("creatoil", System.currentTimeMillis())
                    v.iscrealink = o.optBoolean("iscrealink", false)
                    v.pacchettocrealink = o.optString("pacchettocrealink", "")
                    v.crealinkgdpr = o.optBoolean("crealinkgdpr", false)
                    v.crealinkmonouso = o.optBoolean("crealinkmonouso", false)
                    v.crealinkshaatteso = o.optString("crealinkshaatteso", "")
                    val comp = o.optJSONArray("completati")
                    if (comp != null) {
                        // Each JSON number becomes one 64-bit word of the bitset. For example, [3]
                        // restores blocks 0 and 1.
                        val arr = LongArray(comp.length()) { comp.getLong(it) }
                        synchronized(v.completati) { v.completati.or(BitSet.valueOf(arr)) }
                    }
                    // A completed download reports totale as downloaded. Otherwise the counter is
                    // recomputed from the completed blocks by bytecompletatifnz.
                    v.scaricati.set(
                        if (v.stato == StatoDownload.completato) v.totale
                        else v.bytecompletatifnz()
                    )
                    v.sporco = false
                    risultato.add(v)
                } catch (e: Exception) {
                    GestoreLog.scrivilogfnz(context, "Archivio", "carica ${f.name}", "ERRORE", e.toString())
                }
            }
        } catch (e: Exception) {
            GestoreLog.scrivilogfnz(context, "Archivio", "caricatutti", "ERRORE", e.toString())
        }
        // Sorting by creatoil, newest first, puts entries that lacked the key first, because they
        // defaulted to the load time.
        risultato.sortByDescending { it.creatoil }
        return risultato
    }

    // Elimina il file di stato e l'eventuale .tmp rimasto.
    fun eliminafnz(context: Context, id: String) {
        try {
            // The .tmp is removed as well, so a later load cannot meet a stale partial write for
            // this id.
            File(cartellafnz(context), "stato_${id}.json").delete()
            File(cartellafnz(context), "stato_${id}.tmp").delete()
        } catch (_: Exception) {}
    }
}
