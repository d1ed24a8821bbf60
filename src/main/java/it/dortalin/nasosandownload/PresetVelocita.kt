package it.dortalin.nasosandownload

import android.content.Context

object PresetVelocita {
    val dortalin = PresetTest("dortalin.it", rangesi = false, parametrotaglia = "mb")
    val altro = PresetTest("Altro", rangesi = false, parametrotaglia = "mb")

    /**
     * These indices must match the order in elencofnz().
     */
    val indicenasosan = 0
    val indicealtro = 1
    fun elencofnz() = listOf(dortalin, altro)
    fun predefinitofnz() = indicenasosan

    /** Sito scelto per il preset, dalla chiave corrispondente. */
    fun sitofnz(c: Context, preset: PresetTest) =
        if (preset === altro) Configurazione.sitotestfnz(c) else Configurazione.sitonasosanfnz(c)

    /** Scrive il sito nella chiave del preset. */
    fun scrivisitofnz(c: Context, preset: PresetTest, valore: String) {
        // The comparison is by identity, so only the `altro` instance itself selects the test-site
        // key. Any other preset, even an equal copy, uses the dortalin key.
        val chiave = if (preset === altro) Configurazione.chiavesitotest else Configurazione.chiavesitonasosan
        // The value is stored trimmed, so surrounding spaces never reach the URL.
        Configurazione.scrivistringafnz(c, chiave, valore.trim())
    }

    /** URL per il download di `tagliamb` MB. */
    fun indirizzodownloadfnz(c: Context, preset: PresetTest, tagliamb: Long): String {
        val base = urlfnz(sitofnz(c, preset), "down.php", "")
        // Example: site "a" with 100 MB gives "a/down.php?mb=100".
        return base + "?" + preset.parametrotaglia + "=" + tagliamb
    }

    /** URL dell'endpoint di upload. */
    fun indirizzouploadfnz(c: Context, preset: PresetTest): String =
        urlfnz(sitofnz(c, preset), "up.php", "")

    /** Aggiunge la barra finale al sito se manca e vi appende `script` e `coda`. */
    fun urlfnz(base: String, script: String, coda: String): String {
        // At most one slash is added. A base already ending in "/" is kept as is.
        val radice = if (base.endsWith("/")) base else base + "/"
        return radice + script + coda
    }
}
