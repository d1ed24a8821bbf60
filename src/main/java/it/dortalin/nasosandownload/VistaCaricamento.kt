/*
 * Immutable snapshot of one upload's state, progress, per-network speeds, byte counts and message.
 */
package it.dortalin.nasosandownload

data class VistaCaricamento(
    val id: String,
    val nomefile: String,
    val stato: Int,
    val totale: Long,
    val inviati: Long,
    val vtotale: Double,
    val vwifi: Double,
    val vdati: Double,
    val bytewifi: Long,
    val bytedati: Long,
    val messaggio: String
)
