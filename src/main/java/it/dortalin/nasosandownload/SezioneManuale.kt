package it.dortalin.nasosandownload

/** Una sezione del manuale utente. */
class SezioneManuale(val titolo: String, val testo: String)
