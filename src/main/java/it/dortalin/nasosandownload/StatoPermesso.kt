package it.dortalin.nasosandownload

// Semaforo del permesso.
object StatoPermesso {
    /**
     * Traffic-light codes 0 to 2; keep the values distinct.
     */
    val verde = 0
    val giallo = 1
    val rosso = 2
}
