package it.dortalin.nasosandownload

// Categorie degli avvisi.
object CategoriaAvviso {
    /**
     * Plain Int codes, not an enum; compare values, not names.
     */
    val errore = 0
    val avviso = 1
    val informazione = 2
}
