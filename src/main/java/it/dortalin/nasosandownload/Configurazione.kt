package it.dortalin.nasosandownload

import android.content.Context
import android.content.SharedPreferences

/**
 * Persistenza semplice delle impostazioni utente su SharedPreferences.
 * Ogni lettura che fallisce rimuove la chiave e restituisce il valore di default.
 */
object Configurazione {

    /**
     * Saved settings live in the preferences file with this name, so renaming it makes every
     * setting read back as its default.
     */
    val nomeprefs = "cfg_nasosandownload"

    /**
     * Key strings are what is stored on disk; changing one leaves the old value unread.
     */
    val chiaveconnessioni = "connessioniperrete"
    val defconnessioni = 4
    val connessionimin = 1
    val connessionimax = 6

    // --- Dimensione del blocco di rete ---
    // L'utente non sceglie il valore esatto, sceglie solo uno dei passi (vedi opzionidimbloccokb).
    val chiavedimblocco = "dimbloccokb"
    val defdimbloccokb = 1024
    val opzionidimbloccokb: List<Int> = listOf(256, 512, 1024, 2048, 4096)

    // --- Limite mensile ---
    val chiavelimitemensilemb = "limitemensilemb"
    val deflimitemensilemb = 5000L

    // Limite di sicurezza del singolo download, in MB. Default 1000 MB.
    val chiavelimitedownloadmb = "limitedownloadmb"
    val deflimitedownloadmb = 1000L

    // Mese a cui si riferiscono i bytes salvati.
    val chiavemesecontatore = "mesecontatore"
    val chiavebytesmese = "bytesmese"

    // Tetto comune per i limiti in MB.
    val limitemassimomb = 1000000L

    // --- Promemoria notifiche ---
    // Flag "fatto una volta sola": ricorda che la richiesta del permesso di notifica è già stata proposta.
    val chiavenotificheschieste = "notificheschieste"

    // --- Consenso all'avvio automatico ---
    val chiaveavvioautomaticoconfermato = "avvioautomaticoconfermato"

    private fun prefsfnz(c: Context): SharedPreferences
            = c.applicationContext.getSharedPreferences(nomeprefs, Context.MODE_PRIVATE)

    /**
     * A failing read, e.g. a key stored with another type, deletes the key so later reads get the
     * default. The removal is applied asynchronously, and def is returned at once.
     */
    fun leggiintfnz(c: Context, chiave: String, def: Int): Int = try {
        prefsfnz(c).getInt(chiave, def)
    } catch (e: Exception) {
        prefsfnz(c).edit().remove(chiave).apply()
        def
    }

    fun scriviintfnz(c: Context, chiave: String, valore: Int) {
        prefsfnz(c).edit().putInt(chiave, valore).apply()
    }

    fun leggilongfnz(c: Context, chiave: String, def: Long): Long = try {
        prefsfnz(c).getLong(chiave, def)
    } catch (e: Exception) {
        prefsfnz(c).edit().remove(chiave).apply()
        def
    }

    fun scrivilongfnz(c: Context, chiave: String, valore: Long) {
        prefsfnz(c).edit().putLong(chiave, valore).apply()
    }

    fun leggistringafnz(c: Context, chiave: String, def: String): String = try {
        prefsfnz(c).getString(chiave, def) ?: def
    } catch (e: Exception) {
        prefsfnz(c).edit().remove(chiave).apply()
        def
    }

    fun scrivistringafnz(c: Context, chiave: String, valore: String) {
        prefsfnz(c).edit().putString(chiave, valore).apply()
    }

    fun leggibooleanfnz(c: Context, chiave: String, def: Boolean): Boolean = try {
        prefsfnz(c).getBoolean(chiave, def)
    } catch (e: Exception) {
        prefsfnz(c).edit().remove(chiave).apply()
        def
    }

    fun scrivibooleanfnz(c: Context, chiave: String, valore: Boolean) {
        prefsfnz(c).edit().putBoolean(chiave, valore).apply()
    }

    fun rimuovifnz(c: Context, chiave: String) {
        prefsfnz(c).edit().remove(chiave).apply()
    }

    /**
     * Stored values outside 1..6 are clamped rather than reset: 0 reads as 1 and 9 as 6.
     */
    fun connessionifnz(c: Context): Int =
        leggiintfnz(c, chiaveconnessioni, defconnessioni).coerceIn(connessionimin, connessionimax)

    /**
     * Only exact steps are accepted, so a stored 300 reads as 1024, not the nearest step.
     */
    fun dimbloccokbfnz(c: Context): Int {
        val v = leggiintfnz(c, chiavedimblocco, defdimbloccokb)
        // Un valore che non è tra i passi ammessi torna al default 1024.
        return if (v in opzionidimbloccokb) v else defdimbloccokb
    }

    /**
     * A negative stored value reads as 0, and anything above 1000000 reads as 1000000.
     */
    fun limitedownloadmbfnz(c: Context): Long =
        leggilongfnz(c, chiavelimitedownloadmb, deflimitedownloadmb)
            .coerceIn(0L, limitemassimomb)

    fun limitemensilembfnz(c: Context): Long =
        leggilongfnz(c, chiavelimitemensilemb, deflimitemensilemb)
            .coerceIn(0L, limitemassimomb)

    // --- Unità della velocità: indice tra 0 e 2, default 0.
    val chiaveunitavelocita = "unitavelocita"
    val defunitavelocita = 0

    fun unitavelocitafnz(c: Context): Int =
        leggiintfnz(c, chiaveunitavelocita, defunitavelocita).coerceIn(0, 2)

    // --- Stato del consenso avvio automatico.
    fun avvioautomaticoconfermatofnz(c: Context): Boolean =
        leggibooleanfnz(c, chiaveavvioautomaticoconfermato, false)

    fun confermaavvioautomaticofnz(c: Context, valore: Boolean) =
        scrivibooleanfnz(c, chiaveavvioautomaticoconfermato, valore)

    // --- Impostazioni del test velocità e dei siti collegati ---
    val chiavesitotest = "sitotest"
    val chiavetagliatestmb = "tagliatestmb"
    val chiavetokentest = "tokentest"
    val chiavepresettestvecchio = "presettest"
    val chiavepresettest = "presettestsito"
    val chiavedominiocrealink = "dominiocrealink"
    val chiavesitonasosan = "sitonasosan"

    fun sitotestfnz(c: Context): String =
        leggistringafnz(c, chiavesitotest, "").trim()

    fun sitonasosanfnz(c: Context): String {
        // A saved value made only of spaces trims to empty and falls back to the default.
        val s = leggistringafnz(c, chiavesitonasosan, glourltestdefault).trim()
        return if (s.isEmpty()) glourltestdefault else s
    }

    fun tagliatestmbfnz(c: Context): Long {
        val v = leggilongfnz(c, chiavetagliatestmb, glotagliatestmbdefault)
        // Solo i tagli previsti sono validi, altrimenti torna al default.
        return if (v in glotagliatestopzionimb) v else glotagliatestmbdefault
    }

    fun tokentestfnz(c: Context): String =
        leggistringafnz(c, chiavetokentest, glotokentest)

    fun presettestfnz(c: Context): Int {
        val elenco = PresetVelocita.elencofnz()
        // -1 marks "nothing saved under the current key". The old key is consulted only in that
        // case.
        var indice = leggiintfnz(c, chiavepresettest, -1)
        if (indice < 0) {
            // Nessun preset salvato con la chiave attuale: il valore 2 della chiave vecchia
            // corrisponde a "altro", ogni altro caso parte dal predefinito.
            indice = if (leggiintfnz(c, chiavepresettestvecchio, -1) == 2) {
                PresetVelocita.indicealtro
            } else {
                PresetVelocita.predefinitofnz()
            }
        }
        // An index beyond the current list reads as the last preset. The list must not be empty,
        // because coerceIn(0, -1) throws.
        return indice.coerceIn(0, elenco.size - 1)
    }

    fun dominiocrealinkfnz(c: Context): String {
        val s = leggistringafnz(c, chiavedominiocrealink, glodominiocrealinkdefault).trim()
        return if (s.isEmpty()) glodominiocrealinkdefault else s
    }
}
