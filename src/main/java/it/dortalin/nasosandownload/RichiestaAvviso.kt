package it.dortalin.nasosandownload

/**
 * Bundles a title, message and integer category for an alert.
 */
class RichiestaAvviso(val titolo: String, val messaggio: String, val categoria: Int)
