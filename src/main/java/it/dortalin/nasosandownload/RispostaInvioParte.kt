package it.dortalin.nasosandownload

/** Esito dell'invio di un blocco. */
class RispostaInvioParte(
    val ok: Boolean,
    val completato: Boolean,
    val codicehttp: Int,
    val retryafterms: Long,
    val messaggio: String
)
