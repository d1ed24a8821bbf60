/*
 * Immutable snapshot of one download's progress, per-network speeds and bytes, range support, URI
 * and MIME type.
 */
package it.dortalin.nasosandownload

data class VistaDownload(
    val id: String,
    val nomefile: String,
    val stato: Int,
    val totale: Long,
    val scaricati: Long,
    val vtotale: Double,
    val vwifi: Double,
    val vdati: Double,
    val bytewifi: Long,
    val bytedati: Long,
    val messaggio: String,
    val limiteraggiunto: Boolean,
    val supportarange: Boolean,
    val uri: String,
    val mime: String
)
