package it.dortalin.nasosandownload

/**
 * Carries an id, an integer kind and a name for confirmation.
 */
class RichiestaConferma(val id: String, val tipo: Int, val nome: String)
