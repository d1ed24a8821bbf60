package it.dortalin.nasosandownload

// Stati di un caricamento.
object StatoCaricamento {
    /**
     * Int codes 0 to 4; callers compare by value, so keep them unique.
     */
    val coda = 0
    val incorso = 1
    val pausa = 2
    val completato = 3
    val errore = 4
}
