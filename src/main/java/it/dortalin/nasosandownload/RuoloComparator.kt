package it.dortalin.nasosandownload

//ordina i pulsanti della finestra per indice di ruolo
class RuoloComparator : Comparator<PulsanteFinestra> {
    /**
     * Equal role ranks compare as 0.
     */
    override fun compare(a: PulsanteFinestra, b: PulsanteFinestra): Int =
        ordineruolofnz(a.ruolo).compareTo(ordineruolofnz(b.ruolo))
}
