package it.dortalin.nasosandownload

// Stati di un download.
object StatoDownload {
    val coda = 0
    /**
     * sonda is the probe step, numbered between coda and incorso.
     */
    val sonda = 1
    val incorso = 2
    val pausa = 3
    val completato = 4
    val errore = 5
}
