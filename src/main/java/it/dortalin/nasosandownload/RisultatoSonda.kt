package it.dortalin.nasosandownload

/**
 * Esito della sonda: dimensione totale, supporto ai range, nome, mime,
 * validatori (etag, lastmod) e url finale.
 */
class RisultatoSonda(
    val ok: Boolean,
    val errore: String,
    val totale: Long,
    val range: Boolean,
    val nome: String,
    val mime: String,
    val etag: String,
    val lastmod: String,
    val urlfinale: String
)
