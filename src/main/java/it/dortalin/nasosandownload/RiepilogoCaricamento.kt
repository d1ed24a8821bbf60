package it.dortalin.nasosandownload

/**
 * Riepilogo dei caricamenti: velocita' totale, su Wi-Fi e su dati, e numero
 * di caricamenti attivi.
 */
data class RiepilogoCaricamento(
    val vtotale: Double = 0.0,
    val vwifi: Double = 0.0,
    val vdati: Double = 0.0,
    val attivi: Int = 0
)
