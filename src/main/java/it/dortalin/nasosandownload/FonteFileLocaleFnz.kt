/*
 * Reads an upload payload from a file in fixed-size blocks, where block index times block size
 * gives the byte offset. The channel is fetched from the supplier on every call, so a null channel
 * makes reads return null and makes closing do nothing.
 */
package it.dortalin.nasosandownload

import java.nio.ByteBuffer
import java.nio.channels.FileChannel

/**
 * Lettura posizionale sopra un FileChannel: ogni blocco legge al proprio offset con
 * channel.read(buffer, offset), senza spostare la posizione del canale.
 */
class FonteFileLocaleFnz(
    private val canalefnz: () -> FileChannel?,
    private val totale: Long,
    private val dimblocco: Int
) : FonteBlocchiInvioFnz {

    override fun totalefnz(): Long = totale

    override fun dimbloccofnz(): Int = dimblocco

    override fun leggibloccofnz(indice: Int): ByteArray? {
        val canale = canalefnz() ?: return null
        // Multiplying as Long avoids Int overflow on large files, e.g. index 3 with 1024-byte
        // blocks starts at 3072.
        val inizio = indice.toLong() * dimblocco.toLong()
        if (inizio >= totale) return null
        // The last block is shorter, e.g. total 2500, size 1024, index 2 reads 452 bytes.
        val daleggere = minOf(dimblocco.toLong(), totale - inizio).toInt()
        return try {
            val buffer = ByteBuffer.allocate(daleggere)
            var posizione = inizio
            while (buffer.hasRemaining()) {
                val letti = canale.read(buffer, posizione)
                // Hitting end of file early leaves the buffer short, so the check below returns
                // null.
                if (letti < 0) break
                posizione += letti.toLong()
            }
            if (buffer.position() != daleggere) null else buffer.array()
        } catch (e: Exception) {
            null
        }
    }

    override fun chiudifnz() {
        try {
            canalefnz()?.close()
        } catch (e: Exception) {
        }
    }
}
