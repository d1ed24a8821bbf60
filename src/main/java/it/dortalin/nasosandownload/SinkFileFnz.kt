package it.dortalin.nasosandownload

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

/**
 * Sink con FileChannel: scrive all'offset assoluto indicato, cosi' i blocchi fuori ordine
 * finiscono al posto giusto. Se il canale manca non scrive nulla e ritorna false.
 */
class SinkFileFnz(private val canalefnz: () -> FileChannel?) : SinkBlocchiFnz {
    @Throws(IOException::class)
    override fun scrivifnz(buf: ByteArray, n: Int, posizione: Long): Boolean {
        val canale = canalefnz() ?: return false
        val bb = ByteBuffer.wrap(buf, 0, n)
        var pos = posizione
        // A positional write leaves the channel position unchanged and may write fewer bytes, so
        // the loop runs until all n bytes are written.
        while (bb.hasRemaining()) pos += canale.write(bb, pos)
        return true
    }
}
