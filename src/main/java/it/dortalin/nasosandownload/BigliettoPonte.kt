package it.dortalin.nasosandownload

// Indirizzo, porta e token del ponte verso cui aprire un invio.
class BigliettoPonte(val indirizzo: String, val porta: Int, val tokenponte: String)
