/*
 * Saves, reloads and deletes the state of each upload (VoceCaricamento) as one JSON file per id.
 * salvafnz turns every field, plus the completed-block bitset as an array of longs, into JSON,
 * writes it to a temp file and renames that onto the final name. caricatuttifnz reads back every
 * stato_*.json file, uses defaults for missing keys, rebuilds the bitset and recomputes the
 * sent-byte counter. Both paths clear the item's sporco flag, and errors go to GestoreLog instead
 * of being thrown.
 */
package it.dortalin.nasosandownload

import android.content.Context
import java.io.File
import java.util.BitSet
import org.json.JSONArray
import org.json.JSONObject

// Persistenza degli invii su disco: ogni invio ha il suo stato come JSON in
// /files/carico/, scritto su .tmp e poi rinominato.
object ArchivioCaricamento {

    /**
     * The directory and any missing parents are created on first use, and the result of mkdirs is
     * ignored.
     */
    fun cartellafnz(context: Context): File {
        val d = File(context.applicationContext.filesDir, "carico")
        if (!d.exists()) d.mkdirs()
        return d
    }

    // Persiste lo stato di un invio: scrive su .tmp, poi rinomina sul .json.
    fun salvafnz(context: Context, voce: VoceCaricamento) {
        try {
            val o = JSONObject().apply {
                put("id", voce.id)
                put("pacchetto", voce.pacchetto)
                put("token", voce.token)
                put("nomefile", voce.nomefile)
                put("stato", voce.stato)
                put("totale", voce.totale)
                put("dimblocco", voce.dimblocco)
                put("messaggio", voce.messaggio)
                put("creatoil", voce.creatoil)
                put("sorgentetipo", voce.sorgentetipo)
                put("urilocale", voce.urilocale)
                put("ponteindirizzo", voce.ponteindirizzo)
                put("ponteporta", voce.ponteporta)
                put("pontetoken", voce.pontetoken)
                // Slot 0 of bytesrete is saved as bytewifi and slot 1 as bytedati, and loading
                // restores them in the same order.
                put("bytewifi", voce.bytesrete[0].get())
                put("bytedati", voce.bytesrete[1].get())
                val comp = JSONArray()
                // The copy is made while holding the BitSet's own lock, so the saved words come
                // from one consistent snapshot. toLongArray packs block i into word i/64, bit
                // i%64.
                synchronized(voce.completati) {
                    for (w in voce.completati.toLongArray()) comp.put(w)
                }
                put("completati", comp)
            }
            val dir = cartellafnz(context)
            val fin = File(dir, "stato_${voce.id}.json")
            val tmp = File(dir, "stato_${voce.id}.tmp")
            tmp.writeText(o.toString(), Charsets.UTF_8)
            // If the first rename fails, the existing .json is removed and the rename is tried
            // once more.
            if (!tmp.renameTo(fin)) {
                fin.delete()
                tmp.renameTo(fin)
            }
            // sporco is cleared only when no exception was thrown, so a save that throws leaves
            // the item marked as changed.
            voce.sporco = false
        } catch (e: Exception) {
            GestoreLog.scrivilogfnz(context, "ArchivioCaricamento", "salva ${voce.id}", "ERRORE", e.toString())
        }
    }

    // Carica tutti gli invii da disco, dal più recente al più vecchio.
    fun caricatuttifnz(context: Context): List<VoceCaricamento> {
        val risultato = mutableListOf<VoceCaricamento>()
        try {
            val dir = cartellafnz(context)
            // listFiles gives null when the directory cannot be listed, and the result is then an
            // empty list.
            val files = dir.listFiles() ?: return risultato
            for (f in files) {
                // Leftover .tmp files and unrelated names are skipped, so only renamed state files
                // are parsed.
                if (!f.name.startsWith("stato_") || !f.name.endsWith(".json")) continue
                try {
                    val o = JSONObject(f.readText(Charsets.UTF_8))
                    // id is mandatory: getString throws, and the file is logged and skipped. Other
                    // keys fall back to defaults, for example dimblocco 1048576 and totale -1.
                    val v = VoceCaricamento(o.getString("id"), o.optString("pacchetto", ""))
                    v.token = o.optString("token", "")
                    v.nomefile = o.optString("nomefile", "")
                    v.stato = o.optInt("stato", StatoCaricamento.pausa)
                    v.totale = o.optLong("totale", -1L)
                    v.dimblocco = o.optInt("dimblocco", 1024 * 1024)
                    v.messaggio = o.optString("messaggio", "")
                    v.creatoil = o.optLong("creatoil", System.currentTimeMillis())
                    v.sorgentetipo = o.optInt("sorgentetipo", SorgenteCaricamento.filelocale)
                    v.urilocale = o.optString("urilocale", "")
                    v.ponteindirizzo = o.optString("ponteindirizzo", "")
                    v.ponteporta = o.optInt("ponteporta", 0)
                    v.pontetoken = o.optString("pontetoken", "")
                    v.bytesrete[0].set(o.optLong("bytewifi", 0))
                    v.bytesrete[1].set(o.optLong("bytedati", 0))
                    val comp = o.optJSONArray("completati")
                    if (comp != null) {
                        // The saved words are OR-ed into the set. For example, [5] (binary 101)
                        // marks blocks 0 and 2 as completed.
                        val arr = LongArray(comp.length()) { comp.getLong(it) }
                        synchronized(v.completati) { v.completati.or(BitSet.valueOf(arr)) }
                    }
                    // A completed upload counts its full totale as sent. Any other state derives
                    // the count from the completed blocks through bytecompletatifnz.
                    v.inviati.set(
                        if (v.stato == StatoCaricamento.completato) v.totale
                        else v.bytecompletatifnz()
                    )
                    v.sporco = false
                    risultato.add(v)
                } catch (e: Exception) {
                    GestoreLog.scrivilogfnz(context, "ArchivioCaricamento", "carica ${f.name}", "ERRORE", e.toString())
                }
            }
        } catch (e: Exception) {
            GestoreLog.scrivilogfnz(context, "ArchivioCaricamento", "caricatutti", "ERRORE", e.toString())
        }
        // Files without creatoil got the load time as their default, so they sort at the top.
        risultato.sortByDescending { it.creatoil }
        return risultato
    }

    /**
     * Both the state file and a possible leftover .tmp are removed. File.delete returns false for
     * a missing file instead of throwing, and any other exception is swallowed.
     */
    fun eliminafnz(context: Context, id: String) {
        try {
            File(cartellafnz(context), "stato_${id}.json").delete()
            File(cartellafnz(context), "stato_${id}.tmp").delete()
        } catch (_: Exception) {}
    }
}
