/*
 * Holds the state of one download split into fixed-size blocks. Metadata fields are volatile,
 * while progress lives in the completati bit set, guarded by locking on that set, plus atomic
 * counters. Block count and per-block sizes are derived from totale and dimblocco, so completed
 * bytes can be recomputed from the set bits.
 */
package it.dortalin.nasosandownload

import java.util.BitSet
import java.util.concurrent.atomic.AtomicLong

class VoceDownload(val id: String, url: String) {
    var url: String = url                      // URL richiesta
    @Volatile var iscrealink: Boolean = false
    @Volatile var nomefile: String = ""
    @Volatile var stato: Int = StatoDownload.coda

    @Volatile var totale: Long = -1L
    @Volatile var dimblocco: Int = 1048576
    @Volatile var supportarange: Boolean = false
    @Volatile var limiteraggiunto: Boolean = false

    @Volatile var mime: String = "application/octet-stream"

    @Volatile var uri: String = ""

    @Volatile var etag: String = ""
    @Volatile var lastmod: String = ""
    @Volatile var messaggio: String = ""

    @Volatile var urlfinale: String = ""
    @Volatile var sporco: Boolean = true

    // Creato-il in millisecondi (System.currentTimeMillis).
    @Volatile var creatoil: Long = System.currentTimeMillis()

    @Volatile var pacchettocrealink: String = ""
    @Volatile var crealinkshaatteso: String = ""

    @Volatile var tokencrealink: String = ""

    @Volatile var crealinkgdpr: Boolean = false
    @Volatile var crealinkmonouso: Boolean = false

    // Un bit per ogni blocco completato.
    val completati: BitSet = BitSet()
    val scaricati: AtomicLong = AtomicLong(0)
    val bytesrete: Array<AtomicLong> = arrayOf(AtomicLong(0), AtomicLong(0))
    val misuratore: Misuratore = Misuratore()

    /**
     * Ceiling division: totale 2500000 with dimblocco 1048576 gives 3 blocks, and an unknown or
     * non-positive size gives 0.
     */
    fun numblocchifnz(): Int =
        if (totale > 0 && dimblocco > 0) ((totale + dimblocco - 1) / dimblocco).toInt() else 0

    fun bytebloccofnz(indice: Int): Long {
        val inizio = indice.toLong() * dimblocco
        // The last block is shorter: in the example above, block 2 holds 2500000 - 2097152 =
        // 402848 bytes.
        return minOf(dimblocco.toLong(), totale - inizio)
    }

    fun bloccicompletatifnz(): Int = synchronized(completati) { completati.cardinality() }

    fun bytecompletatifnz(): Long {
        synchronized(completati) {
            var tot = 0L
            var indice = completati.nextSetBit(0)
            // The loop ends when nextSetBit returns -1 or when a bit lies at or past the current
            // block count.
            while (indice in 0 until numblocchifnz()) {
                tot += bytebloccofnz(indice)
                indice = completati.nextSetBit(indice + 1)
            }
            return tot
        }
    }

    // "Riparti da 0%": azzera completati/scaricati/bytesrete e marca sporco.
    fun azzeraprogressofnz() {
        // The set is cleared under the same lock the readers take.
        synchronized(completati) { completati.clear() }
        scaricati.set(0)
        bytesrete[0].set(0)
        bytesrete[1].set(0)
        sporco = true
    }
}
