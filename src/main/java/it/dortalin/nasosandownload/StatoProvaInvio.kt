package it.dortalin.nasosandownload

// Stato della prova di velocita' dell'invio
class StatoProvaInvio(
    val fase: Int,
    val percentuale: Int,
    val vcorrente: Double,
    val vupload: Double,
    val vwifi: Double,
    val vdati: Double,
    val messaggio: String
)
