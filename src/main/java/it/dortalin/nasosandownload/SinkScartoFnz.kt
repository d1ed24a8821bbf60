package it.dortalin.nasosandownload

/**
 * Sink di scarto: conferma ogni blocco senza scrivere nulla.
 */
class SinkScartoFnz : SinkBlocchiFnz {
    /**
     * Always true, so callers count each block as written without storing it.
     */
    override fun scrivifnz(buf: ByteArray, n: Int, posizione: Long): Boolean = true
}
