/*
 * Runs one upload on its own thread, from the network wait to the final state. avviafnz starts a
 * thread running eseguifnz, which calls lavorafnz: it waits for a network, opens either a local
 * file or a PC bridge source, then eseguiblocchifnz hands that source to
 * MotoreCodaBlocchiInvioFnz. The numeric result becomes the completed, error or pause state, and
 * GestoreCaricamento.finitofnz is told. fermafnz may be called from another thread: it raises the
 * shared fermare flag, which every wait and the queue poll, and disconnects every
 * HttpURLConnection the queue has registered in connessioni.
 */
package it.dortalin.nasosandownload

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.net.HttpURLConnection
import java.util.Collections

/***********************************************
 * MotoreCaricamento
 * Esegue un singolo caricamento in un thread dedicato.
 * Supporta:
 *   - file locale Android tramite ContentResolver/ParcelFileDescriptor
 *   - stream dal PC tramite FontePonteFnz
 *   - invio a blocchi tramite MotoreCodaBlocchiInvioFnz
 ***********************************************/

class MotoreCaricamento(private val c: Context, val v: VoceCaricamento) {

    /**
     * Written by fermafnz on the caller's thread and read by the worker, hence volatile.
     */
    @Volatile private var fermare = false
    @Volatile private var motivoferma = 0
    private var ingresso: ParcelFileDescriptor.AutoCloseInputStream? = null
    @Volatile private var fonteattiva: FonteBlocchiInvioFnz? = null
    private var thread: Thread? = null
    /**
     * Shared with the block queue, which adds and removes its live connections so that fermafnz
     * can drop them.
     */
    private val connessioni = Collections.synchronizedSet(HashSet<HttpURLConnection>())

    /*
    Avvia il caricamento in un thread dedicato.
    */
    fun avviafnz() {
        fermare = false
        motivoferma = 0
        // The thread name carries the upload id, so each upload's thread can be told apart.
        thread = Thread({ eseguifnz() }, "ul-" + v.id)
        thread!!.start()
    }

    /*
    Restituisce true quando il thread del caricamento è in esecuzione.
    */
    fun inesecuzionefnz(): Boolean = thread != null && thread!!.isAlive

    /*
    Restituisce il motivo della ferma.
    */
    fun motivofermafnz(): Int = motivoferma

    /*
    Ferma il caricamento e chiude le connessioni aperte.
    */
    fun fermafnz(motivo: Int) {
        motivoferma = motivo
        fermare = true
        val copia: List<HttpURLConnection>
        // Copies under the set's lock, so disconnect runs without holding it while the queue keeps
        // changing the set.
        synchronized(connessioni) { copia = ArrayList(connessioni) }
        for (connessione in copia) {
            try { connessione.disconnect() } catch (_: Exception) {}
        }
    }

    //attesa con check fermare frequente
    private fun attendifnz(millisecondi: Long) {
        // Sleeps in slices of at most 100 ms so a stop is noticed quickly: 250 ms becomes 100, 100
        // and 50.
        var restanti = millisecondi
        while (restanti > 0 && !fermare) {
            val quota = if (restanti > 100) 100L else restanti
            // An interrupt ends the wait early instead of resuming it.
            try { Thread.sleep(quota) } catch (_: InterruptedException) { return }
            restanti -= quota
        }
    }

    //esegue il caricamento e aggiorna lo stato finale
    private fun eseguifnz() {
        var risultato = 0 // 0=pausa/fermato, 1=completato, 2=errore
        try {
            risultato = lavorafnz()
        } catch (ex: Exception) {
            v.messaggio = "Errore: " + (ex.message ?: ex.javaClass.simpleName)
            GestoreLog.scrivilogfnz(c, "MotoreCaricamento", "eccezione " + v.id, "ERRORE", ex.toString())
            risultato = 2
        } finally {
            // The source is closed before the state is published, on success and on failure alike.
            chiudifontefnz()
        }
        when (risultato) {
            1 -> v.stato = StatoCaricamento.completato
            2 -> v.stato = StatoCaricamento.errore
            else -> v.stato = StatoCaricamento.pausa
        }
        // Resets the speed meter so a finished or paused upload shows no leftover rate.
        v.misuratore.azzerafnz()
        v.sporco = true
        if (risultato == 2) GestoreLog.scrivilogfnz(c, "MotoreCaricamento", "errore " + v.id, "ERRORE", v.messaggio)
        // Passes the stop reason, which stays 0 when no stop was requested.
        GestoreCaricamento.finitofnz(c, v, motivoferma)
    }

    //attende la rete, prepara la fonte e invia i blocchi
    private fun lavorafnz(): Int {
        v.messaggio = ""
        GestoreCaricamento.notificafnz(c)
        var tentativiattesa = 0
        // Each poll waits 250 ms, so glotimeoutreteattesasec*4 polls add up to that many seconds;
        // when they run out without a network, the upload still goes ahead.
        while (!fermare && GestoreReti.idmigliorefnz(c) < 0
            && tentativiattesa < glotimeoutreteattesasec * 4) {
            attendifnz(250)
            tentativiattesa++
        }
        if (fermare) return 0
        GestoreLog.scrivilogfnz(c, "Reti", "avvio caricamento " + v.id, "INFO", GestoreReti.elencoreteandroidfnz(c))
        // preparafontefnz has already set the message when it fails.
        if (!preparafontefnz()) return 2
        v.stato = StatoCaricamento.incorso
        v.sporco = true
        ArchivioCaricamento.salvafnz(c, v)
        GestoreCaricamento.notificafnz(c)
        // Checked after preparation, because the file size or the bridge may have just filled in
        // totale.
        if (v.totale <= 0L) { v.messaggio = "File vuoto o non valido."; return 2 }
        return eseguiblocchifnz()
    }

    /************************************************
     apre il file locale oppure connette al PC
     ************************************************/
    private fun preparafontefnz(): Boolean {
        try {
            if (v.sorgentetipo == SorgenteCaricamento.filelocale) {
                val uri = Uri.parse(v.urilocale)
                val pfd = c.contentResolver.openFileDescriptor(uri, "r")
                if (pfd == null) { v.messaggio = "File non trovato."; return false }
                val ing = ParcelFileDescriptor.AutoCloseInputStream(pfd)
                ingresso = ing
                // Reads the size only when none is stored, so a resumed upload keeps its saved
                // total.
                if (v.totale <= 0L) v.totale = ing.channel.size()
                fonteattiva = FonteFileLocaleFnz({ ing.channel }, v.totale, v.dimblocco)
                return true
            }
            // Passes the completed-block set so the bridge can take resumed uploads into account.
            val fonte = FontePonteFnz(c, v.ponteindirizzo, v.ponteporta, v.pontetoken, v.completati)
            if (!fonte.connettifnz()) { fonte.chiudifnz(); v.messaggio = "Impossibile collegarsi al PC."; return false }
            // Each field is taken from the bridge only when empty, keeping the values saved for a
            // resumed upload.
            if (v.pacchetto.isEmpty()) v.pacchetto = fonte.pacchettofnz()
            if (v.token.isEmpty()) v.token = fonte.tokenbigliettofnz()
            if (v.nomefile.isEmpty()) v.nomefile = fonte.nomefilefnz()
            if (v.totale <= 0L) v.totale = fonte.totalefnz()
            if (v.dimblocco <= 0) v.dimblocco = fonte.dimbloccofnz()
            fonteattiva = fonte
            return true
        } catch (_: Exception) {
            v.messaggio = "Impossibile aprire la fonte del file."
            return false
        }
    }

    private fun chiudifontefnz() {
        // The source is closed before the stream, and each close swallows its own failure so the
        // other still runs.
        try { fonteattiva?.chiudifnz() } catch (_: Exception) {}
        try { ingresso?.close() } catch (_: Exception) {}
        ingresso = null; fonteattiva = null
    }

    /************************************************
     invia i blocchi tramite la coda di invio
     ************************************************/
    private fun eseguiblocchifnz(): Int {
        var esito = 2
        var ultimoSalvataggioMs = System.currentTimeMillis()
        // The source is held in a local so the callbacks always use the same one; the last
        // callback marks the upload dirty for each block and, for a bridge source, tells it the
        // block was consumed.
        val fonte = fonteattiva ?: return 2
        // Saving during the transfer happens only when the upload is dirty and at least
        // gloperiodosalvataggioms have passed since the last save.
        val motore = MotoreCodaBlocchiInvioFnz(c, Configurazione.dominiocrealinkfnz(c), v.pacchetto, v.token, v.nomefile, fonte, v.inviati, v.bytesrete, v.completati, connessioni, { fermare }, { Configurazione.connessionifnz(c) }, glotimeoutstallosec, { millisecondi -> attendifnz(millisecondi) }, null, { val adesso = System.currentTimeMillis(); if (v.sporco && adesso - ultimoSalvataggioMs >= gloperiodosalvataggioms) { ArchivioCaricamento.salvafnz(c, v); ultimoSalvataggioMs = adesso } }, { blocco -> v.sporco = true; (fonte as? FontePonteFnz)?.consumabloccofnz(blocco) })
        esito = motore.eseguifnz()
        // Saves progress whatever the queue's outcome, so a pause or stall resumes from the blocks
        // already sent.
        ArchivioCaricamento.salvafnz(c, v)
        // Completion is finalized, a stall becomes error 2 with the network cause and the
        // completed-block count, and any other outcome counts as pause 0.
        if (esito == EsitoCodaBlocchiInvio.completato) esito = finalizzafnz()
        else if (esito == EsitoCodaBlocchiInvio.stallo) { esito = 2; v.messaggio = GestoreReti.causacompletafnz(c, "Caricamento fermo: nessun blocco inviato da " + glotimeoutstallosec + " secondi (" + v.completati.cardinality() + " blocchi completati)") }
        else esito = 0
        return esito
    }

    /************************************************
     segna il caricamento come completato, salva e registra il log
     ************************************************/
    private fun finalizzafnz(): Int {
        v.messaggio = ""
        // Forces the sent counter to the full size, so the upload reads as 100% sent.
        v.inviati.set(v.totale)
        v.sporco = true
        ArchivioCaricamento.salvafnz(c, v)
        // The log labels index 0 of bytesrete as wifi and index 1 as mobile data.
        GestoreLog.scrivilogfnz(c, "MotoreCaricamento", "completato " + v.id, "OK", v.nomefile + " byte=" + v.totale + " wifi=" + v.bytesrete[0].get() + " dati=" + v.bytesrete[1].get())
        return 1
    }


}
