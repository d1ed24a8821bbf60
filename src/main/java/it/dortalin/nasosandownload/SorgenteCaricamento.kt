package it.dortalin.nasosandownload

// Da dove arriva un caricamento.
object SorgenteCaricamento {
    /**
     * Plain Int codes compared by value; keep each one distinct.
     */
    val filelocale = 0
    val pontepc = 1
}
