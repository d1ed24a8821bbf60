package it.dortalin.nasosandownload

// Stato della prova di velocita' del download
class StatoProva(
    val fase: Int,
    val percentuale: Int,
    val vcorrente: Double,
    val vdownload: Double,
    val vwifi: Double,
    val vdati: Double,
    val messaggio: String
)
