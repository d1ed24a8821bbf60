package it.dortalin.nasosandownload

// Pacchetto e token di un invio.
class BigliettoInvio(val pacchetto: String, val token: String)
