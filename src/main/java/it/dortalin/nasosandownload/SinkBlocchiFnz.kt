package it.dortalin.nasosandownload

import java.io.IOException

/**
 * Destinazione dei byte dei blocchi. [posizione] e l'offset assoluto di scrittura del blocco;
 * il metodo ritorna false se la destinazione non e disponibile.
 */
interface SinkBlocchiFnz {
    /**
     * Write errors surface as IOException. false only means the destination is missing.
     */
    @Throws(IOException::class)
    fun scrivifnz(buf: ByteArray, n: Int, posizione: Long): Boolean
}
