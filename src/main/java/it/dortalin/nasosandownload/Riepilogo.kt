package it.dortalin.nasosandownload

/**
 * Holds speed totals and counters for a summary, all defaulting to zero.
 */
data class Riepilogo(
    val vtotale: Double = 0.0,
    val vwifi: Double = 0.0,
    val vdati: Double = 0.0,
    val attivi: Int = 0,
    val bytesmese: Long = 0,
)
