/*
 * Keeps the in-memory list of upload entries, the engine running each one and the two flows the UI
 * watches; entries come from a local file or from a PC bridge. Public calls take the application
 * context and hand the work to a thread pool, while the internal methods are synchronized on this
 * object, so voci and motori change only under that lock. An entry starts, waits in the queue when
 * the concurrency limit is reached, pauses or is cancelled. When an engine ends it calls
 * finitofnz, which saves or drops the entry and starts queued ones. Most changes end in
 * pubblicafnz, which rebuilds the view list and the totals.
 */
package it.dortalin.nasosandownload

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object GestoreCaricamento {

    /**
     * Makes inizializzafnz run once, so a second call cannot reload the archive over live entries.
     */
    private var inizializzato = false
    private val voci = ArrayList<VoceCaricamento>()
    private val motori = HashMap<String, MotoreCaricamento>()
    /**
     * Each task may get its own thread, but the synchronized internal methods still run one at a
     * time.
     */
    private val esecutore: ExecutorService = Executors.newCachedThreadPool()

    val elenco = MutableStateFlow<List<VistaCaricamento>>(emptyList())
    val riepilogo = MutableStateFlow(RiepilogoCaricamento())

    @Synchronized
    fun inizializzafnz(c: Context) {
        // Without an initialization the list stays empty and the flows keep their initial values.
        if (inizializzato) return
        inizializzato = true
        val app = c.applicationContext
        voci.clear()
        voci.addAll(ArchivioCaricamento.caricatuttifnz(app))
        // No engine survives a restart, so unfinished entries come back as paused and are not
        // resumed on their own.
        for (v in voci) {
            if (v.stato != StatoCaricamento.completato && v.stato != StatoCaricamento.errore) {
                v.stato = StatoCaricamento.pausa
            }
        }
        pubblicafnz(app)
    }

    private fun trovavocefnz(id: String): VoceCaricamento? {
        for (v in voci) if (v.id == id) return v
        return null
    }

    /**
     * Counts only running entries, not queued ones; this is the number checked against
     * glomaxcontemporanei.
     */
    private fun containcorsofnz(): Int {
        var n = 0
        for (v in voci) if (v.stato == StatoCaricamento.incorso) n++
        return n
    }

    @Synchronized
    fun attivifnz(): Int {
        // Unlike containcorsofnz, this also counts queued entries.
        var n = 0
        for (v in voci) if (v.stato == StatoCaricamento.coda || v.stato == StatoCaricamento.incorso) n++
        return n
    }

    fun esistepacchettofnz(pacchetto: String): Boolean = synchronized(this) {
        // True for any entry with that package that is not completed, including paused and failed
        // ones.
        for (v in voci) if (v.pacchetto == pacchetto && v.stato != StatoCaricamento.completato) return true
        false
    }

    fun aggiungifilefnz(c: Context, pacchetto: String, token: String, urifile: Uri) {
        val app = c.applicationContext
        // Returns at once; the entry appears later, through pubblicafnz.
        esecutore.execute { aggiungifileinternofnz(app, pacchetto, token, urifile) }
    }

    fun aggiungipontefnz(c: Context, indirizzo: String, porta: Int, tokenponte: String) {
        val app = c.applicationContext
        esecutore.execute { aggiungiponteinternofnz(app, indirizzo, porta, tokenponte) }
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

    fun rimuovifnz(c: Context, id: String) {
        val app = c.applicationContext
        esecutore.execute { rimuoviinternofnz(app, id) }
    }

    @Synchronized
    private fun aggiungifileinternofnz(c: Context, pacchetto: String, token: String, urifile: Uri) {
        // Gives the name as first and the size as second; a null result ends the call with a
        // warning and adds nothing.
        val infofile = informazionifilelocalefnz(c, urifile)
        if (infofile == null) {
            mostraavvisofnz("Impossibile leggere il file scelto.", CategoriaAvviso.errore)
            return
        }
        // The id is the first 8 characters of a random UUID.
        val id = UUID.randomUUID().toString().substring(0, 8)
        val nuovo = VoceCaricamento(id, pacchetto)
        nuovo.token = token
        // The setting is in kilobytes, so for example 512 becomes 524288 bytes.
        nuovo.dimblocco = Configurazione.dimbloccokbfnz(c) * 1024
        nuovo.sorgentetipo = SorgenteCaricamento.filelocale
        nuovo.urilocale = urifile.toString()
        nuovo.nomefile = infofile.first
        nuovo.totale = infofile.second
        // New entries go at the head; avanzacodafnz relies on this to pick the oldest queued entry.
        voci.add(0, nuovo)
        ArchivioCaricamento.salvafnz(c, nuovo)
        GestoreLog.scrivilogfnz(c, "GestoreCaricamento", "aggiunto ${nuovo.id}", "OK", "$pacchetto [file locale]")
        avviainternofnz(c, nuovo.id)
    }

    @Synchronized
    private fun aggiungiponteinternofnz(c: Context, indirizzo: String, porta: Int, tokenponte: String) {
        val id = UUID.randomUUID().toString().substring(0, 8)
        // Bridge entries have an empty package name, so esistepacchettofnz never matches them.
        val nuovo = VoceCaricamento(id, "")
        // The blocks have the PC's size: MotoreCaricamento.preparafontefnz takes it when it connects.
        nuovo.dimblocco = 0
        nuovo.sorgentetipo = SorgenteCaricamento.pontepc
        nuovo.ponteindirizzo = indirizzo
        nuovo.ponteporta = porta
        nuovo.pontetoken = tokenponte
        voci.add(0, nuovo)
        ArchivioCaricamento.salvafnz(c, nuovo)
        GestoreLog.scrivilogfnz(c, "GestoreCaricamento", "aggiunto ${nuovo.id}", "OK", "[ponte PC] $indirizzo:$porta")
        avviainternofnz(c, nuovo.id)
    }

    @Synchronized
    private fun avviainternofnz(c: Context, id: String) {
        // Does nothing when the entry is missing, running or completed, or when its old engine is
        // still live, for example while it stops after a pause.
        val v = trovavocefnz(id) ?: return
        if (v.stato == StatoCaricamento.incorso) return
        if (v.stato == StatoCaricamento.completato) return
        val attuale = motori[id]
        if (attuale != null && attuale.inesecuzionefnz()) return
        // Clears the message left by an earlier run or error.
        v.messaggio = ""
        // Oltre il limite di caricamenti contemporanei la voce va in coda
        if (containcorsofnz() >= glomaxcontemporanei) {
            v.stato = StatoCaricamento.coda
            v.sporco = true
            ServizioCaricamento.avviafnz(c)
            pubblicafnz(c)
            return
        }
        // A new engine is made on every start; an engine that has ended is replaced in motori.
        v.stato = StatoCaricamento.incorso
        val motore = MotoreCaricamento(c, v)
        motori[id] = motore
        motore.avviafnz()
        ServizioCaricamento.avviafnz(c)
        pubblicafnz(c)
    }

    @Synchronized
    private fun pausainternofnz(c: Context, id: String) {
        val v = trovavocefnz(id) ?: return
        val motore = motori[id]
        // A running engine is only asked to stop; the new state and the save come through
        // finitofnz.
        if (motore != null && motore.inesecuzionefnz()) {
            // motivo 1: pausa
            motore.fermafnz(1)
        } else if (v.stato == StatoCaricamento.coda) {
            // A queued entry has no engine, so it is paused and saved here.
            v.stato = StatoCaricamento.pausa
            v.sporco = true
            ArchivioCaricamento.salvafnz(c, v)
        }
        pubblicafnz(c)
    }

    @Synchronized
    private fun pausatuttiinternofnz(c: Context) {
        // Works on a snapshot: running entries stop through their engines, and queued ones pause
        // at once.
        val copia = ArrayList(voci)
        for (v in copia) {
            if (v.stato == StatoCaricamento.incorso || v.stato == StatoCaricamento.coda) {
                pausainternofnz(c, v.id)
            }
        }
    }

    @Synchronized
    private fun annullainternofnz(c: Context, id: String) {
        val v = trovavocefnz(id) ?: return
        val motore = motori[id]
        if (motore != null && motore.inesecuzionefnz()) {
            // motivo 2: annullamento, la voce viene eliminata in finitofnz
            motore.fermafnz(2)
        } else {
            // With no live engine the entry is deleted at once, whatever its state.
            eliminavocefnz(c, v)
        }
    }

    @Synchronized
    private fun rimuoviinternofnz(c: Context, id: String) {
        val v = trovavocefnz(id) ?: return
        // A running engine is stopped; finitofnz then finds the entry gone and keeps it out of the
        // archive.
        motori[id]?.fermafnz(1)
        eliminavocefnz(c, v)
    }

    /**
     * Has no lock of its own; every caller shown here is synchronized.
     */
    private fun eliminavocefnz(c: Context, v: VoceCaricamento) {
        voci.remove(v)
        motori.remove(v.id)
        ArchivioCaricamento.eliminafnz(c, v.id)
        GestoreLog.scrivilogfnz(c, "GestoreCaricamento", "rimosso ${v.id}", "OK", "")
        pubblicafnz(c)
    }

    @Synchronized
    fun finitofnz(c: Context, v: VoceCaricamento, motivo: Int) {
        // Removed first so avanzacodafnz can start a fresh engine for a queued entry.
        motori.remove(v.id)
        // Any motivo other than 2 keeps the entry and saves it if it is still listed.
        if (motivo == 2) {
            eliminavocefnz(c, v)
        } else if (v in voci) {
            ArchivioCaricamento.salvafnz(c, v)
        } else {
            // An entry removed while its engine ran leaves the archive again, after the engine's
            // own last save.
            ArchivioCaricamento.eliminafnz(c, v.id)
        }
        avanzacodafnz(c)
        pubblicafnz(c)
    }

    private fun avanzacodafnz(c: Context) {
        // Runs inside the lock taken by finitofnz and may start several queued entries until the
        // limit is reached.
        while (containcorsofnz() < glomaxcontemporanei) {
            // Le voci nuove sono in testa: l'ultima in coda è la più vecchia
            var successivo: VoceCaricamento? = null
            // The loop keeps the last match, which is the oldest entry in the queue.
            for (v in voci) {
                if (v.stato == StatoCaricamento.coda) {
                    successivo = v
                }
            }
            if (successivo == null) break
            avviainternofnz(c, successivo.id)
            // avviainternofnz can return early and leave the entry queued. Without this break the
            // same entry would be picked forever.
            if (successivo.stato == StatoCaricamento.coda) break
        }
    }

    @Synchronized
    fun notificafnz(c: Context) {
        pubblicafnz(c.applicationContext)
    }

    @Synchronized
    fun campionafnz(c: Context) {
        // One timestamp is shared by all samples taken in this pass.
        val ora = System.currentTimeMillis()
        for (v in voci) {
            if (v.stato == StatoCaricamento.incorso) {
                // Index 0 and index 1 of bytesrete are passed to the meter in that order.
                v.misuratore.campionafnz(v.bytesrete[0].get(), v.bytesrete[1].get(), ora)
            } else if (v.misuratore.vtotalefnz() > 0.0) {
                // Clears the meter of an entry that is not running, so an old speed is not
                // reported.
                v.misuratore.azzerafnz()
            }
        }
        pubblicafnz(c.applicationContext)
    }

    @Synchronized
    fun salvatuttofnz(c: Context) {
        // Saves only entries marked sporco; this method does not reset that flag.
        for (v in voci) if (v.sporco) ArchivioCaricamento.salvafnz(c, v)
    }

    /**
     * Speeds are summed only over running entries, and other entries show a speed of 0. With two
     * running entries at 1.5 and 0.5 wifi and one queued entry, the summary has wifi 2.0 and
     * attivi 3.
     */
    private fun pubblicafnz(c: Context) {
        val lista = ArrayList<VistaCaricamento>()
        var vwifi = 0.0
        var vdati = 0.0
        var attivi = 0
        for (v in voci) {
            val incorso = v.stato == StatoCaricamento.incorso
            if (incorso) {
                vwifi += v.misuratore.vwifi
                vdati += v.misuratore.vdati
            }
            if (incorso || v.stato == StatoCaricamento.coda) attivi++
            lista.add(
                VistaCaricamento(
                    v.id, v.nomefile, v.stato, v.totale, v.inviati.get(),
                    if (incorso) v.misuratore.vtotalefnz() else 0.0,
                    if (incorso) v.misuratore.vwifi else 0.0,
                    if (incorso) v.misuratore.vdati else 0.0,
                    v.bytesrete[0].get(), v.bytesrete[1].get(), v.messaggio
                )
            )
        }
        // A new list replaces the old one, so the StateFlow sees a different value and emits it.
        elenco.value = lista
        riepilogo.value = RiepilogoCaricamento(vwifi + vdati, vwifi, vdati, attivi)
    }
}
