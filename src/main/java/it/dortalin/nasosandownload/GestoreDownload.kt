package it.dortalin.nasosandownload

import android.content.Context
import android.net.Uri
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Public calls hand their work to this pool so callers never block. The internal methods
 * synchronize on GestoreDownload, so only one of them runs at a time.
 */
private val esecutore: ExecutorService = Executors.newCachedThreadPool()

object GestoreDownload {
    val elenco = MutableStateFlow<List<VistaDownload>>(emptyList())
    val riepilogo = MutableStateFlow(Riepilogo())

    @Synchronized
    fun inizializzafnz(c: Context) {
        // The flag is set before loading, so a second call returns at once even if loading throws.
        if (inizializzato) return
        inizializzato = true
        val app = c.applicationContext
        voci.clear()
        voci.addAll(ArchivioDownload.caricatuttifnz(app))
        for (v in voci) {
            // una voce non completata e non in errore riparte in pausa
            if (v.stato != StatoDownload.completato && v.stato != StatoDownload.errore) {
                v.stato = StatoDownload.pausa
            }
        }
        // Publish right after the restore so observers see entries that were reset to pausa.
        pubblicafnz(app)
    }

    private var inizializzato = false
    private val voci = ArrayList<VoceDownload>()
    private val motori = HashMap<String, MotoreDownload>()

    private fun trovavocefnz(id: String): VoceDownload? = voci.firstOrNull { it.id == id }
    private fun containcorsofnz(): Int = voci.count {
        it.stato == StatoDownload.sonda || it.stato == StatoDownload.incorso
    }
    @Synchronized
    fun attivifnz(): Int = voci.count {
        it.stato == StatoDownload.coda || it.stato == StatoDownload.sonda
            || it.stato == StatoDownload.incorso
    }
    @Synchronized
    fun esisteurlfnz(url: String): Boolean = voci.any { it.url == url && it.stato != StatoDownload.completato }
    // nome segnaposto ricavato dall'URL
    private fun nomeprovvisoriofnz(url: String): String {
        var seg: String? = null
        // If parsing fails or there is no path segment, the name falls back to "download".
        try { seg = Uri.parse(url).lastPathSegment } catch (e: Exception) { }
        return sanificanomefilefnz(seg ?: "download")
    }

    fun aggiungifnz(c: Context, url: String) {
        val app = c.applicationContext
        esecutore.execute { aggiungiinternofnz(app, url) }
    }
    fun avviafnz(c: Context, id: String) {
        val app = c.applicationContext
        esecutore.execute { avviainternofnz(app, id) }
    }
    fun pausafnz(c: Context, id: String) {
        val app = c.applicationContext
        esecutore.execute { pausainternofnz(app, id) }
    }
    fun pausatuttifnz(c: Context) {
        val app = c.applicationContext
        esecutore.execute { pausatuttiinternofnz(app) }
    }
    fun annullafnz(c: Context, id: String) {
        val app = c.applicationContext
        esecutore.execute { annullainternofnz(app, id) }
    }
    fun rimuovifnz(c: Context, id: String, eliminafile: Boolean) {
        val app = c.applicationContext
        esecutore.execute { rimuoviinternofnz(app, id, eliminafile) }
    }

    @Synchronized
    private fun aggiungiinternofnz(c: Context, url: String) {
        // The id is the first 8 characters of a random UUID, for example "3f2a9c1e".
        val v = VoceDownload(UUID.randomUUID().toString().substring(0, 8), url)
        // The size is set in KB and stored in bytes, so 64 becomes 65536.
        v.dimblocco = Configurazione.dimbloccokbfnz(c) * 1024
        // se l'URL è una pagina CreaLink, il nome provvisorio viene dal pacchetto
        val pacchetto = pacchettocrealinkfnz(url, Configurazione.dominiocrealinkfnz(c))
        if (pacchetto != null) {
            v.iscrealink = true
            v.pacchettocrealink = pacchetto
            v.nomefile = sanificanomefilefnz(pacchetto)
        } else {
            v.nomefile = nomeprovvisoriofnz(url)
        }
        // Newest entries go to index 0, so avanzacodafnz's lastOrNull picks the oldest queued
        // entry.
        voci.add(0, v)
        ArchivioDownload.salvafnz(c, v)
        GestoreLog.scrivilogfnz(c, "Gestore", "aggiunto ${v.id}", "OK", url + if (pacchetto != null) " [CreaLink]" else "")
        avviainternofnz(c, v.id)
    }

    @Synchronized
    private fun avviainternofnz(c: Context, id: String) {
        val v = trovavocefnz(id) ?: return
        // An entry that is already probing or downloading is not started twice.
        if (v.stato == StatoDownload.sonda || v.stato == StatoDownload.incorso) return
        if (v.stato == StatoDownload.completato) return
        // se il motore gira ancora, niente nuovo avvio
        val vecchio = motori[id]
        if (vecchio != null && vecchio.inesecuzionefnz()) return
        // Clear the message and limit flag left by the previous attempt before retrying.
        v.messaggio = ""
        v.limiteraggiunto = false
        // oltre il tetto di contemporanei la voce resta in coda: la avvia avanzacodafnz
        // quando si libera un posto (dal callback finitofnz)
        if (containcorsofnz() >= glomaxcontemporanei) {
            v.stato = StatoDownload.coda
            v.sporco = true
            ServizioDownload.avviafnz(c)
            pubblicafnz(c)
            return
        }
        v.stato = StatoDownload.sonda
        val m = MotoreDownload(c, v)
        motori[id] = m
        m.avviafnz()
        ServizioDownload.avviafnz(c)
        pubblicafnz(c)
    }

    @Synchronized
    private fun pausainternofnz(c: Context, id: String) {
        val v = trovavocefnz(id) ?: return
        val m = motori[id]
        if (m != null && m.inesecuzionefnz()) {
            // Reason 1 reaches the else branch of finitofnz, which saves the entry. Reason 2
            // deletes it.
            m.fermafnz(1)
        } else if (v.stato == StatoDownload.coda) {
            // in coda non c'è motore da fermare: va messa in pausa DIRETTAMENTE, altrimenti
            // resterebbe "coda" per sempre
            v.stato = StatoDownload.pausa
            v.sporco = true
            ArchivioDownload.salvafnz(c, v)
        }
        pubblicafnz(c)
    }

    @Synchronized
    private fun pausatuttiinternofnz(c: Context) {
        // Iterate over a snapshot so the loop does not walk voci while the pauses run.
        val attive = ArrayList(voci)
        for (v in attive) {
            if (v.stato == StatoDownload.coda || v.stato == StatoDownload.sonda ||
                v.stato == StatoDownload.incorso) pausainternofnz(c, v.id)
        }
    }

    @Synchronized
    private fun annullainternofnz(c: Context, id: String) {
        val v = trovavocefnz(id) ?: return
        val m = motori[id]
        if (m != null && m.inesecuzionefnz()) {
            m.fermafnz(2) // la rimozione + eliminazione file avviene in finitofnz
            return
        }
        eliminavocefnz(c, v, true)
    }

    @Synchronized
    private fun rimuoviinternofnz(c: Context, id: String, eliminafile: Boolean) {
        val v = trovavocefnz(id) ?: return
        // A running engine is stopped; finitofnz then finds the entry gone and keeps it out of the
        // archive.
        motori[id]?.fermafnz(1)
        eliminavocefnz(c, v, eliminafile)
    }

    // This takes no lock itself. Its callers (annullainternofnz, rimuoviinternofnz, finitofnz)
    // already hold the object lock.
    private fun eliminavocefnz(c: Context, v: VoceDownload, eliminafile: Boolean) {
        voci.remove(v)
        motori.remove(v.id)
        ArchivioDownload.eliminafnz(c, v.id)
        // An empty uri means no file location was recorded, so there is nothing to delete.
        if (eliminafile && v.uri.isNotEmpty()) {
            SalvataggioFile.eliminafnz(c, Uri.parse(v.uri))
        }
        GestoreLog.scrivilogfnz(c, "Gestore", "rimosso ${v.id}", "OK", "file eliminato=$eliminafile")
        pubblicafnz(c)
    }

    // chiusura di un motore: elimina (motivo 2) o salva la voce, poi fa avanzare la coda
    @Synchronized
    fun finitofnz(c: Context, v: VoceDownload, motivo: Int) {
        motori.remove(v.id)
        when (motivo) {
            2 -> eliminavocefnz(c, v, true)
            // An entry removed while its engine ran leaves the archive again, after the engine's
            // own last save.
            else -> if (v in voci) ArchivioDownload.salvafnz(c, v) else ArchivioDownload.eliminafnz(c, v.id)
        }
        // The slot freed by this engine is handed to the queue before publishing, so the UI sees
        // the next entry start.
        avanzacodafnz(c)
        pubblicafnz(c)
    }

    // schedulatore della coda: finché c'è un posto libero avvia la voce in coda più vecchia
    private fun avanzacodafnz(c: Context) {
        while (containcorsofnz() < glomaxcontemporanei) {
            val prossima = voci.lastOrNull { it.stato == StatoDownload.coda } ?: break
            avviainternofnz(c, prossima.id)
            // se nemmeno la prossima è partita smetti, per non andare in loop su voci bloccate
            if (prossima.stato == StatoDownload.coda) break
        }
    }

    // ricalcola e pubblica elenco e riepilogo
    @Synchronized
    fun notificafnz(c: Context) = pubblicafnz(c.applicationContext)

    // campiona le velocità delle voci in corso
    @Synchronized
    fun campionafnz(c: Context) {
        val ora = System.currentTimeMillis()
        for (v in voci) {
            if (v.stato == StatoDownload.incorso) {
                v.misuratore.campionafnz(v.bytesrete[0].get(), v.bytesrete[1].get(), ora)
            } else if (v.misuratore.vtotalefnz() > 0.0) {
                // senza questo azzeramento l'ultima velocità resterebbe "congelata" a schermo
                v.misuratore.azzerafnz()
            }
        }
        pubblicafnz(c.applicationContext)
    }

    // salva le voci modificate e i limiti dati
    @Synchronized
    fun salvatuttofnz(c: Context) {
        for (v in voci) if (v.sporco) ArchivioDownload.salvafnz(c, v)
        LimitiDati.salvafnz(c)
    }

    private fun pubblicafnz(c: Context) {
        val lista = ArrayList<VistaDownload>()
        var wifi = 0.0
        var dati = 0.0
        var attivi = 0
        for (v in voci) {
            val incorso = v.stato == StatoDownload.sonda || v.stato == StatoDownload.incorso
            if (incorso) {
                wifi += v.misuratore.vwifi
                dati += v.misuratore.vdati
            }
            // Queued entries count as active, matching attivifnz, but add no speed.
            if (incorso || v.stato == StatoDownload.coda) attivi++
            lista.add(
                VistaDownload(
                    v.id, v.nomefile, v.stato,
                    v.totale, v.scaricati.get(),
                    if (incorso) v.misuratore.vtotalefnz() else 0.0,
                    if (incorso) v.misuratore.vwifi else 0.0,
                    if (incorso) v.misuratore.vdati else 0.0,
                    v.bytesrete[0].get(), v.bytesrete[1].get(),
                    v.messaggio, v.limiteraggiunto, v.supportarange, v.uri, v.mime
                )
            )
        }
        elenco.value = lista
        // The total is wifi plus dati, for example 1.5 + 0.5 = 2.0.
        riepilogo.value = Riepilogo(wifi + dati, wifi, dati, attivi, LimitiDati.bytesmesefnz(c))
    }
}
