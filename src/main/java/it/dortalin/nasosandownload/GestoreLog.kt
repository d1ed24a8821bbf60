package it.dortalin.nasosandownload

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.FileInputStream
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

// Il registro dell'app: un file JSON (un array di voci) che tiene traccia di cosa fa l'app.
// E' un interruttore (acceso = true). Quando e' spento non scrive nulla; con disattiva
// viene anche cancellato il file.
object GestoreLog {

    val nomefilelog = "log_nasosandownload.json"
    val nomefiledanneggiato = "log_nasosandownload_danneggiato.json"
    val chiavelogattivo = "log_attivo"

    // quante voci ordinarie tenere al massimo (le voci ERRORE e WARN restano sempre)
    val sogliavoci = 500

    // serializza lettura, rotazione e scrittura del file tra thread diversi
    private val blocco = Any()

    // id di sessione: l'ora della prima voce scritta in questo processo.
    // Lo generiamo al primo bisogno.
    private var sessione = ""

    // acceso/spento: vero solo se l'interruttore e' alzato. Se e' spento non si scrive nulla.
    fun logattivofnz(c: Context): Boolean = Configurazione.leggibooleanfnz(c, chiavelogattivo, false)

    // accende il registro (e lo dichiara). Spegne con spegni o disattiva.
    fun attivafnz(c: Context) {
        // The switch is raised first, otherwise the check in scrivilogfnz would drop this entry.
        Configurazione.scrivibooleanfnz(c, chiavelogattivo, true)
        scrivilogfnz(c, "Log", "attivazione", "OK", "log attivato")
    }

    // spegne solo l'interruttore: il file resta, cosi' si puo' ancora salvarlo/inviarlo.
    // Non si scrive nulla da ora in poi.
    fun spegnifnz(c: Context) {
        Configurazione.scrivibooleanfnz(c, chiavelogattivo, false)
    }

    // spegne E cancella il file del registro (disattivazione totale).
    fun disattivafnz(c: Context) {
        Configurazione.scrivibooleanfnz(c, chiavelogattivo, false)
        eliminafilefnz(c)
    }

    // cancella il file del registro
    fun eliminafilefnz(c: Context) {
        try {
            val filesdir = c.applicationContext.filesDir
            File(filesdir, nomefilelog).delete()
            File(filesdir, nomefiledanneggiato).delete()
        } catch (_: Exception) {
        }
    }

    // esiste un registro da salvare o condividere (si fa anche mentre e' spento)
    fun esistefilefnz(c: Context): Boolean = filedasalvarefnz(c) != null

    fun danneggiatofnz(c: Context): Boolean {
        val dir = c.applicationContext.filesDir
        // True while a quarantined copy remains: the write that sets it aside also starts a new main
        // file, so requiring the main file to be gone would never report it.
        return File(dir, nomefiledanneggiato).exists()
    }

    /**
     * Prefers the main file and falls back to the damaged copy. Returns null when neither exists.
     */
    fun filedasalvarefnz(c: Context): File? {
        val dir = c.applicationContext.filesDir
        val principale = File(dir, nomefilelog)
        if (principale.exists()) return principale
        val danneggiato = File(dir, nomefiledanneggiato)
        return if (danneggiato.exists()) danneggiato else null
    }

    /** Legge array voci esistenti. File danneggiato: quarantena e riparte pulito. */
    private fun leggiarrayfnz(c: Context, file: File): JSONArray {
        if (!file.exists()) return JSONArray()
        return try {
            JSONArray(file.readText(Charsets.UTF_8))
        } catch (e: Exception) {
            // The unreadable file is copied over any earlier damaged copy. The empty array
            // returned means the next write replaces the main file with only the new entry.
            try {
                file.copyTo(File(c.applicationContext.filesDir, nomefiledanneggiato), true)
            } catch (_: Exception) {
            }
            JSONArray()
        }
    }

    /** Tiene fino a [sogliavoci] voci recenti. ERRORE/WARN restano sempre. */
    private fun ruotafnz(arr: JSONArray): JSONArray {
        // Walks from newest to oldest so the ordinary entries kept are the most recent. ERRORE and
        // WARN are never dropped, so the result can exceed sogliavoci. With 520 entries, 5 of them
        // WARN, the output holds the 5 WARN plus the newest 500 ordinary entries (505), and the 15
        // oldest ordinary ones go.
        if (arr.length() <= sogliavoci) return arr
        val tenute = ArrayList<JSONObject>()
        var recentiTenute = 0
        for (i in (arr.length() - 1) downTo 0) {
            val obj = arr.getJSONObject(i)
            when (obj.optString("esito")) {
                "ERRORE", "WARN" -> tenute.add(obj)
                else -> {
                    if (recentiTenute < sogliavoci) {
                        tenute.add(obj)
                        recentiTenute++
                    }
                }
            }
        }
        // The walk ran backwards, so reversing restores chronological order.
        tenute.reverse()
        val out = JSONArray()
        for (o in tenute) out.put(o)
        return out
    }

    // Local wall-clock time, as the phone's owner reads it next to their own events; ISO-8601
    // without an offset, e.g. 2025-03-14T09:26:53.589.
    private fun isofnz(ms: Long): String =
        LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault())
            .format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)

    // metodo principale: aggiunge una voce al registro (solo se l'interruttore e' acceso).
    //   dove = la parte dell'app
    //   azione = cosa faceva
    //   esito = com'e' andata (es. "OK" / "ERRORE" / "WARN")
    //   dettaglio = la spiegazione
    //
    // Lettura, rotazione e scrittura avvengono sotto la stessa serratura; il file viene
    // scritto su un .tmp e poi rinominato.
    fun scrivilogfnz(c: Context, dove: String, azione: String, esito: String, dettaglio: String) {
        // The switch is checked before taking the lock, so nothing is read or written while it is
        // off.
        if (!logattivofnz(c)) return
        synchronized(blocco) {
            try {
            val dir = c.applicationContext.filesDir
            val file = File(dir, nomefilelog)
            val ora = System.currentTimeMillis()
            // Set once per process on the first written entry and only changed under blocco, so
            // every entry of a run shares one id.
            if (sessione.isEmpty()) sessione = isofnz(ora)
            val voce = JSONObject()
            voce.put("data_ora", isofnz(ora))
            voce.put("sessione", sessione)
            voce.put("versione", versionefnz(c))
            voce.put("dove", dove)
            voce.put("azione", azione)
            voce.put("esito", esito)
            voce.put("dettaglio", dettaglio)
            val arr = leggiarrayfnz(c, file)
            arr.put(voce)
            val daScrivere = ruotafnz(arr)
            // Writing to a .tmp and renaming means the main file is replaced whole, not rewritten
            // in place.
            val tmp = File(dir, "$nomefilelog.tmp")
            tmp.writeText(daScrivere.toString(), Charsets.UTF_8)
            // If the rename fails, the old file is removed and the rename is tried once more.
            if (!tmp.renameTo(file)) {
                file.delete()
                tmp.renameTo(file)
            }
            } catch (_: Exception) {
            }
        }
    }

    // installa la cattura crash: se un'eccezione non gestita chiude l'app, prima lascia
    // una riga "ERRORE" nel nostro log, poi passa il crash al gestore precedente.
    fun installacrashhandlerfnz(c: Context) {
        val precedente = Thread.getDefaultUncaughtExceptionHandler()
        // Keeps the application context, so the handler holds no Activity.
        val contesto = c.applicationContext
        // Catching Throwable ensures a failure while logging never stops the crash from reaching
        // the previous handler. The trace is cut to 1500 characters to keep the entry bounded.
        Thread.setDefaultUncaughtExceptionHandler { thread, errore ->
            try {
                val dove = thread.name
                val dettaglio = Log.getStackTraceString(errore).take(1500)
                scrivilogfnz(contesto, "Crash", dove, "ERRORE", dettaglio)
            } catch (_: Throwable) {
            }
            precedente?.uncaughtException(thread, errore)
        }
    }

    // condivide il file del log con un'altra app
    fun condividifnz(c: Context): Boolean {
        return try {
            val file = filedasalvarefnz(c) ?: return false
            // The authority must match the FileProvider declared for this package, or this throws
            // and the failure is logged.
            val uri = FileProvider.getUriForFile(
                c,
                c.packageName + ".provider",
                file,
            )
            val intento = Intent(Intent.ACTION_SEND).apply {
                type = "application/json"
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // NEW_TASK is needed because c may not be an Activity.
            val scelta = Intent.createChooser(intento, null).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            c.startActivity(scelta)
            true
        } catch (e: Exception) {
            scrivilogfnz(c, "Log", "condividi", "ERRORE", e.toString())
            false
        }
    }

    // cartella destinazione persistente del salvataggio.
    val chiavelogpercorso = "log_save_path"

    /**
     * Restituisce il percorso salvato SOLO se esiste ancora un permesso di scrittura valido.
     * Se e' stato revocato, restituisce null.
     */
    fun percorsosalvataggiovalidofnz(c: Context): Uri? {
        val salvato = Configurazione.leggistringafnz(c, chiavelogpercorso, "")
        if (salvato.isEmpty()) return null
        return try {
            // The stored string must equal a persisted URI exactly and still carry write
            // permission.
            val valido = c.contentResolver.persistedUriPermissions.any { permesso ->
                permesso.uri.toString() == salvato && permesso.isWritePermission
            }
            if (valido) Uri.parse(salvato) else null
        } catch (_: Exception) {
            null
        }
    }

    // salva il percorso scelto
    fun impostapercorsofnz(c: Context, uri: Uri) {
        Configurazione.scrivistringafnz(c, chiavelogpercorso, uri.toString())
    }

    // toglie il percorso salvato
    fun azzerapercorsofnz(c: Context) {
        Configurazione.rimuovifnz(c, chiavelogpercorso)
    }

    /** Scrive il registro in formato JSON nella cartella scelta (singola scrittura, nessun append). Ritorna true a buon fine. */
    fun salvainsaffnz(c: Context, cartella: Uri): Boolean {
        return try {
            val fileSorgente = filedasalvarefnz(c) ?: return false
            val albero = DocumentFile.fromTreeUri(c, cartella) ?: return false
            // se esiste un logfile precedente lo cancelliamo
            albero.findFile(nomefilelog)?.delete()
            val destinazione = albero.createFile("application/json", nomefilelog) ?: return false
            // "wt" truncates, so the target holds only this copy.
            c.contentResolver.openOutputStream(destinazione.uri, "wt")?.use { usc ->
                FileInputStream(fileSorgente).use { ins -> ins.copyTo(usc) }
            } ?: return false
            true
        } catch (e: Exception) {
            scrivilogfnz(c, "Log", "salvainsaf", "ERRORE", e.toString())
            false
        }
    }
}
