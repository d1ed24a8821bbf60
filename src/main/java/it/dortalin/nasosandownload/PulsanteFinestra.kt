package it.dortalin.nasosandownload

/**
 * Pairs a button label and integer role with its click action.
 */
class PulsanteFinestra(val testo: String, val ruolo: Int, val azione: () -> Unit)
