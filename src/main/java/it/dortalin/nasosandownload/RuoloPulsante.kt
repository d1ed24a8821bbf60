package it.dortalin.nasosandownload

/**
 * Ruolo con cui un pulsante compare in un alert.
 */
object RuoloPulsante {
    /**
     * Plain Int codes, not an enum; valid values run 0 to 3.
     */
    val annulla = 0
    val distruttivo = 1
    val secondario = 2
    val conferma = 3
}
