/*
 * Holds the state of one upload entry. Scalar fields are @Volatile so other threads can read them,
 * and the completed-block BitSet is guarded by synchronizing on the set itself. Block count and
 * per-block sizes are derived from totale and dimblocco, and the completed byte total is the sum
 * of the completed blocks' sizes.
 */
package it.dortalin.nasosandownload

import java.util.BitSet
import java.util.concurrent.atomic.AtomicLong

class VoceCaricamento(
    val id: String,
    var pacchetto: String
) {
    @Volatile var ponteporta: Int = 0
    @Volatile var token: String = ""

    @Volatile var nomefile: String = ""
    @Volatile var stato: Int = StatoCaricamento.coda
    @Volatile var totale: Long = -1            // -1 = ignota
    @Volatile var dimblocco: Int = 1048576
    @Volatile var messaggio: String = ""
    @Volatile var creatoil: Long = System.currentTimeMillis()
    @Volatile var sporco: Boolean = true

    @Volatile var sorgentetipo: Int = SorgenteCaricamento.filelocale
    @Volatile var urilocale: String = ""

    @Volatile var ponteindirizzo: String = ""
    @Volatile var pontetoken: String = ""

    /** Indici dei blocchi completati. */
    val completati = BitSet()
    val inviati = AtomicLong(0)

    /** Contatori di byte, uno per rete. */
    val bytesrete = arrayOf(AtomicLong(0), AtomicLong(0))

    val misuratore = Misuratore()

    /**
     * Ceiling division: a totale of 2,500,000 with a dimblocco of 1,048,576 gives 3 blocks, while
     * an unknown or non-positive totale gives 0.
     */
    fun numblocchifnz(): Int =
        if (totale > 0 && dimblocco > 0) (((totale + dimblocco - 1) / dimblocco).toInt()) else 0

    /**
     * The last block is shorter: in that example, index 2 starts at 2,097,152 and holds 402,848
     * bytes.
     */
    fun bytebloccofnz(indice: Int): Long {
        val inizio = indice.toLong() * dimblocco
        return minOf(dimblocco.toLong(), totale - inizio)
    }

    fun bloccicompletatifnz(): Int = synchronized(completati) { completati.cardinality() }

    fun bytecompletatifnz(): Long {
        synchronized(completati) {
            var byte = 0L
            var i = completati.nextSetBit(0)
            // Set bits at or beyond the current block count end the sum.
            while (i >= 0 && i < numblocchifnz()) { byte += bytebloccofnz(i); i = completati.nextSetBit(i + 1) }
            return byte
        }
    }
}
