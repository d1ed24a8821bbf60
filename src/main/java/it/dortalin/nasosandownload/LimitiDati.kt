package it.dortalin.nasosandownload

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Limiti sui dati e conteggio dei byte del mese.
 */
object LimitiDati {

    private val blocco = Any()

    /** Bytes del mese non ancora salvati. */
    private var pendenti = 0L

    private var ultimosalvataggio = 0L

    /** Intervallo minimo fra due salvataggi del contatore. */
    val periodosalvataggioms = 2000L

    fun mesecorrentefnz(): String =
        SimpleDateFormat("yyyyMM", Locale.US).format(Date())

    /**
     * Cambio del mese: il contatore riparte da zero.
     */
    private fun cambiomesefnz(c: Context) {
        val mese = Configurazione.leggistringafnz(c, Configurazione.chiavemesecontatore, "")
        val adesso = mesecorrentefnz()
        // When the month changes, the saved total and unsaved pendenti are both dropped, so bytes
        // added before the change but not yet saved are not counted.
        if (mese != adesso) {
            Configurazione.scrivistringafnz(c, Configurazione.chiavemesecontatore, adesso)
            Configurazione.scrivilongfnz(c, Configurazione.chiavebytesmese, 0L)
            pendenti = 0L
        }
    }

    fun bytesmesefnz(c: Context): Long = synchronized(blocco) {
        cambiomesefnz(c)
        // Unsaved bytes are included so the limit checks see traffic not yet on disk.
        Configurazione.leggilongfnz(c, Configurazione.chiavebytesmese, 0L) + pendenti
    }

    /**
     * Aggiunge i byte a memoria, scrive su disco solo a intervalli regolari.
     */
    fun aggiungibytesfnz(c: Context, n: Long) = synchronized(blocco) {
        pendenti += n
        val adesso = System.currentTimeMillis()
        // With ultimosalvataggio at 0 the first call saves at once. After that the count is
        // written at most once per 2000 ms, and bytes in between stay in pendenti until a later
        // save or salvafnz.
        if (adesso - ultimosalvataggio >= periodosalvataggioms) {
            salvainternofnz(c, adesso)
        }
    }

    private fun salvainternofnz(c: Context, adesso: Long) {
        // The month is checked before summing, so a new month starts from zero instead of adding
        // to the previous total.
        cambiomesefnz(c)
        val totale = Configurazione.leggilongfnz(c, Configurazione.chiavebytesmese, 0L) + pendenti
        Configurazione.scrivilongfnz(c, Configurazione.chiavebytesmese, totale)
        pendenti = 0L
        ultimosalvataggio = adesso
    }

    /** Scrive su disco i byte ancora in memoria. */
    fun salvafnz(c: Context) = synchronized(blocco) {
        if (pendenti > 0) salvainternofnz(c, System.currentTimeMillis())
    }

    /**
     * Azzera il contatore del mese.
     */
    fun azzerafnz(c: Context) = synchronized(blocco) {
        pendenti = 0L
        Configurazione.scrivistringafnz(c, Configurazione.chiavemesecontatore, mesecorrentefnz())
        Configurazione.scrivilongfnz(c, Configurazione.chiavebytesmese, 0L)
    }

    /**
     * Vero se il download e il mese sono ancora sotto i rispettivi limiti.
     * Un limite di 0 significa "nessun limite".
     */
    fun datipermessifnz(c: Context, v: VoceDownload): Boolean {
        val limitedownload = Configurazione.limitedownloadmbfnz(c)
        // Limits are in MB, converted with globytepermb. Reaching the limit exactly already counts
        // as over.
        if (limitedownload > 0 && v.bytesrete[GestoreReti.iddati].get() >= limitedownload * globytepermb) return false
        val limitemese = Configurazione.limitemensilembfnz(c)
        if (limitemese > 0 && bytesmesefnz(c) >= limitemese * globytepermb) return false
        return true
    }
}
