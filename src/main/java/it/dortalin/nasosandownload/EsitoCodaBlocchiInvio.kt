package it.dortalin.nasosandownload

/**
 * Esiti della coda in upload.
 */
object EsitoCodaBlocchiInvio {
    /**
     * Same numbers as EsitoCodaBlocchi; compare only against these constants.
     */
    val fermato = 0
    val completato = 1
    val stallo = 2
}
