package it.dortalin.nasosandownload

/**
 * Contratto minimo per la lettura di un payload di upload, un blocco per indice.
 */
interface FonteBlocchiInvioFnz {
    fun totalefnz(): Long
    fun dimbloccofnz(): Int
    /**
     * Null means the block cannot be supplied, whether past the end or unreadable.
     */
    fun leggibloccofnz(indice: Int): ByteArray?
    fun chiudifnz()
}
