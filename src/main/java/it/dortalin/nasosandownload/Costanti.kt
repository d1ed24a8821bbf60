/*
 * Holds the app-wide constants: backend addresses, speed-test defaults, network timeouts, retry
 * and concurrency limits, and unit factors. It also has two helpers: versionefnz reads the version
 * once from assets/app.json into gloversione, and nomeappvisualizzatofnz strips a case-insensitive
 * brand word from the project name.
 */
package it.dortalin.nasosandownload

import android.content.Context
import org.json.JSONObject

/**
 * Costanti globali ed utilita' condivise dell'app.
 */

val glonomeprogetto = "AcmeDownload"

// ───────────────────────── Backend ─────────────────────────
val glosito = "https://acme.example"
val glotagliatestmbdefault = 1000L                                // taglia di collaudo predefinita (1 GB)
val glourltestdefault = "https://www.acme.example/testDU/"        // radice della cartella file di collaudo
/**
 * Order matters here, because the speed-test size picker stores a position in this list. The
 * values are MB and are multiplied by globytepermb to get bytes.
 */
val glotagliatestopzionimb = listOf(500L, 1000L, 2000L)           // taglie di collaudo selezionabili (MB)
val glotokentest = ""                                            // token di accesso ai file test

// ───────────────────────── Rete ─────────────────────────
val glotimeoutconnessionems = 15_000
val glotimeoutletturams = 20_000

/**
 * Versione corrente letta da «versione» in «assets/app.json» (cache di versionefnz).
 * Resta vuota se la chiave o il file mancano.
 */
var gloversione: String = ""

/** Ritorna la versione dell'app, leggendola una volta da «assets/app.json»; stringa vuota in caso di errore. */
fun versionefnz(contesto: Context): String {
    // Only a non-empty value counts as cached, so a missing file or key makes every call open and
    // parse the asset again.
    if (gloversione.isNotEmpty()) return gloversione
    val v = try {
        contesto.applicationContext.assets.open("app.json").use { inp ->
            val txt = inp.readBytes().toString(Charsets.UTF_8).trimStart(*charArrayOf())
            JSONObject(txt).optString("versione", "")
        }
    } catch (_: Exception) { "" }
    gloversione = v
    return v
}
val glotentativimax = 4                                          // tentativi per blocco
val glomaxcontemporanei = 3                                      // download contemporanei
val glopausaretryms = 1000L
val glopausaguastaretems = 30_000L
val glotimeoutstallosec = 90                                     // secondi senza alcun dato ricevuto => blocco stallato
val glotimeoutreteattesasec = 30                                 // attesa del ripristino della rete (secondi)

val gloattesaretems = 4_000L
val glomargineseconda = 1_500L
val gloperiodosalvataggioms = 3_000L

// ───────────────────────── Modalita' crea-link ─────────────────────────
internal val glodominiocrealinkdefault = "https://acme.example"
internal val glocrealinktentativimax = 5

// ───────────────────────── Utilita' varie ─────────────────────────
val gloperkb = 1000.0
/**
 * Units are decimal: 1000 MB gives 1_000_000_000 bytes, and the formatters divide by gloperkb
 * (1000), not 1024.
 */
val globytepermb = 1_000_000L

/** Nome del progetto da mostrare, senza la parte del marchio. */
fun nomeappvisualizzatofnz(): String =
    Regex("acme", RegexOption.IGNORE_CASE).replace(glonomeprogetto, "")
