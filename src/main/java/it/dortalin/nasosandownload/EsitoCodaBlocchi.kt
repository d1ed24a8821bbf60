package it.dortalin.nasosandownload

/**
 * Stato finale della coda blocchi interna al gruppo di connessioni.
 */
object EsitoCodaBlocchi {
    /**
     * These are plain Int codes; they share numbers with EsitoCodaBlocchiInvio but are separate
     * constants.
     */
    val fermato = 0
    val completato = 1
    val stallo = 2
}
