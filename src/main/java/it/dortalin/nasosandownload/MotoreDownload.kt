package it.dortalin.nasosandownload

import android.content.Context
import android.net.Network
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.system.Os
import java.io.IOException
import java.net.HttpURLConnection
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.util.Collections
import java.util.HashSet

// ============================================================
// MOTORE: gestisce un singolo download. Sonda il server (o CreaLink), prepara il file
// di destinazione e scarica a blocchi paralleli se il server supporta i range,
// altrimenti con un flusso unico.
// ============================================================
class MotoreDownload(private val c: Context, val v: VoceDownload) {

    private var thread: Thread? = null
    /**
     * Written by the thread that calls fermafnz and read by the download thread, so both are
     * volatile.
     */
    @Volatile private var fermare = false
    @Volatile private var motivoferma = 0
    // Canale del file finale, scritto per posizione.
    @Volatile private var canale: FileChannel? = null
    // File di output tenuto aperto per tutta la durata del download; il canale ne e' la vista NIO.
    private var flusso: ParcelFileDescriptor.AutoCloseOutputStream? = null
    // Connessioni HTTP attive: quando il motore si ferma vanno disconnesse anche le letture
    // in corso, altrimenti una rete che non manda piu' dati le tiene appese fino al timeout.
    private val connessioni = Collections.synchronizedSet(HashSet<HttpURLConnection>())

    fun avviafnz() {
        // Reset before the new thread starts, so a stop from an earlier run does not end this one
        // at once.
        fermare = false
        motivoferma = 0
        thread = Thread({ eseguifnz() }, "dl-${v.id}").also { it.start() }
    }

    fun inesecuzionefnz(): Boolean = thread?.isAlive == true
    fun motivofermafnz(): Int = motivoferma

    // Ferma il download e annota il motivo.
    fun fermafnz(motivo: Int) {
        motivoferma = motivo
        fermare = true
        // Sblocca le eventuali letture di rete in corso.
        synchronized(connessioni) { ArrayList(connessioni) }.forEach {
            try { it.disconnect() } catch (_: Exception) {}
        }
    }

    // attesa interrompibile, a passi da 100 ms, che rispetta "fermare"
    private fun attendifnz(millisecondi: Long) {
        var restanti = millisecondi
        while (restanti > 0 && !fermare) {
            // Sleeps in steps of at most 100 ms, for example 250 ms as 100, 100, 50, so a stop is
            // noticed within about 100 ms.
            val passo = if (restanti > 100) 100L else restanti
            try {
                Thread.sleep(passo)
            } catch (_: InterruptedException) {
                // An interrupt ends the wait at once, with time still left.
                return
            }
            restanti -= passo
        }
    }

    private fun eseguifnz() {
        // esito: 0=interrotto, 1=completato, 2=errore
        val esito = try {
            lavorafnz()
        } catch (t: Exception) {
            v.messaggio = "Errore: ${t.message ?: t::class.java.simpleName}"
            GestoreLog.scrivilogfnz(c, "Motore", "eccezione ${v.id}", "ERRORE", t.toString())
            2
        } finally {
            // Runs on every exit, exceptions included. Closing twice is harmless because
            // chiudicanalefnz clears flusso after the first close.
            chiudicanalefnz()
        }

        // Any result other than 1 or 2, including an interrupt, leaves the item in pause.
        v.stato = when (esito) {
            1 -> StatoDownload.completato
            2 -> StatoDownload.errore
            else -> StatoDownload.pausa
        }
        v.misuratore.azzerafnz()
        v.sporco = true   // stato finale da persistere
        if (esito == 2) {
            GestoreLog.scrivilogfnz(c, "Motore", "errore ${v.id}", "ERRORE", v.messaggio)
        }
        // The stop reason is passed along so GestoreDownload can tell why the run ended.
        GestoreDownload.finitofnz(c, v, motivoferma)
    }

    private fun lavorafnz(): Int {
        v.stato = StatoDownload.sonda
        v.messaggio = ""
        GestoreDownload.notificafnz(c)

        // 1. aspetta una rete abilitata, al massimo per il timeout configurato
        var idmigliore = -1
        var reteScelta: Network? = null
        var poll = 0
        while (!fermare && idmigliore < 0) {
            idmigliore = GestoreReti.idmigliorefnz(c)
            if (idmigliore >= 0) break
            // The loop waits 250 ms per round, so timeout times 4 rounds is about the timeout in
            // seconds. For example, 30 s gives 120 rounds.
            if (poll++ >= glotimeoutreteattesasec * 4) break
            attendifnz(250)
        }
        // A stop during the network wait ends as interrupted, not as an error.
        if (fermare) return 0
        if (idmigliore >= 0) {
            reteScelta = GestoreReti.reteperbindfnz(c, idmigliore)
        } else {
            idmigliore = -1
        }

        // traccia quali reti Android sono presenti all'avvio
        GestoreLog.scrivilogfnz(c, "Reti", "avvio download ${v.id}", "INFO", GestoreReti.elencoreteandroidfnz(c))

        var esitoCrealink = -1
        if (v.iscrealink) {
            // 2-bis. CreaLink: info pacchetto, eventuale sblocco con password e dati per il download
            esitoCrealink = sondacrealinkfnz()
            if (fermare) return 0
            if (esitoCrealink != -1) return esitoCrealink   // esito gia' deciso
        } else {
            // 2. sonda del server; se fallisce si registra l'errore e, se la rete scelta
            //    non e' piu' collegabile, si riprova senza rete specifica
            var sonda = SondaServer.sondafnz(reteScelta, v.url)
            if (!sonda.ok && !fermare) {
                val idsonda = if (idmigliore >= 0) idmigliore else GestoreReti.idperretefnz(c, reteScelta)
                GestoreReti.registraerrorefnz(c, idsonda, "sonda", IOException(sonda.errore), "")
                // The probe is retried without a network binding only when the chosen network can
                // no longer be bound. Otherwise the first failure stands.
                if (reteScelta != null && GestoreReti.reteperbindfnz(c, idsonda) == null) {
                    sonda = SondaServer.sondafnz(null, v.url)
                }
            }
            if (fermare) return 0
            if (!sonda.ok) {
                v.messaggio = GestoreReti.causacompletafnz(c, "Il server non risponde alla verifica del link: ${sonda.errore}")
                return 2
            }
            applicarisultatosondafnz(sonda.totale, sonda.range, sonda.mime, sonda.etag, sonda.lastmod, sonda.urlfinale, sonda.nome)
        }
        GestoreLog.scrivilogfnz(c, "Motore", "avvio ${v.id}", "OK",
            "totale=${v.totale} range=${v.supportarange} blocchi=${v.numblocchifnz()}")

        // 3. apri/crea il file di output e fissa la dimensione finale
        if (!preparadestinazionefnz()) return 2

        // 4. scarica (blocchi paralleli se il server supporta i range, altrimenti flusso unico)
        v.stato = StatoDownload.incorso
        v.messaggio = if (!v.supportarange) "Il server non supporta i download a parti: uso una sola rete." else ""
        GestoreDownload.notificafnz(c)

        // An empty resource is finalized with no transfer, so no connection is opened.
        if (v.totale == 0L) {
            // risorsa vuota
            return finalizzafnz()
        }

        // Parallel blocks need a known positive size. An unknown size falls back to the single
        // stream even if the server accepts ranges.
        return when {
            v.supportarange && v.totale > 0 -> eseguiblocchifnz()
            else -> eseguiflussounicofnz()
        }
    }

    // ------------------------------------------------------------
    // Applica all'elemento i dati ricavati dalla sonda (flusso normale e CreaLink).
    private fun applicarisultatosondafnz(totale: Long, range: Boolean, mime: String,
                                         etag: String, lastmod: String, urlfinale: String, nome: String) {
        // A change is checked only when a size from an earlier run is known. ETags are compared
        // only when both are non-empty.
        if (v.totale > 0 && (totale != v.totale ||
                (v.etag.isNotEmpty() && etag.isNotEmpty() && v.etag != etag))) {
            // file variato lato server: riparti da zero
            v.azzeraprogressofnz()
            // Clearing uri makes preparadestinazionefnz create a new file instead of reopening the
            // deleted one.
            if (v.uri.isNotEmpty()) {
                SalvataggioFile.eliminafnz(c, Uri.parse(v.uri))
                v.uri = ""
            }
        }
        v.totale = totale
        v.supportarange = range
        v.mime = mime
        v.etag = etag
        v.lastmod = lastmod
        v.urlfinale = urlfinale
        // Once a file exists, its stored name is kept, because it may be the name the system
        // assigned.
        if (v.uri.isEmpty()) v.nomefile = nome
        // Without ranges a transfer can't resume, so any saved progress is dropped.
        if (!range) v.azzeraprogressofnz()   // niente range -> riparte sempre da zero
    }

    // ------------------------------------------------------------
    // CreaLink: ricava info pacchetto e token, chiedendo la password se il pacchetto e' protetto.
    // Restituisce -1 se il download puo' proseguire, altrimenti l'esito finale.
    private fun sondacrealinkfnz(): Int {
        val dominio = Configurazione.dominiocrealinkfnz(c)
        val codice = v.pacchettocrealink
        val info = ClienteCreaLink.infofnz(dominio, codice)
        if (fermare) return 0
        if (!info.ok) {
            v.messaggio = GestoreReti.causacompletafnz(c,
                if (info.messaggio.isNotEmpty()) info.messaggio else "Connessione al sito CreaLink non riuscita")
            return 2
        }
        if (!info.esiste) {
            v.messaggio = info.messaggio.ifEmpty { "Il pacchetto non esiste o è stato rimosso." }
            return 2
        }
        if (info.scaduto) {
            v.messaggio = info.messaggio.ifEmpty { "Il pacchetto è scaduto." }
            return 2
        }
        var token: String? = null
        if (info.protetto) {
            // chiedi la password e riprova fino a glocrealinktentativimax tentativi
            var errore = ""
            val nome = if (info.nomefile.isNotEmpty()) info.nomefile else codice
            var tentativo = 0
            // The password is asked for at least once. The attempt number and the last error are
            // passed to the prompt.
            do {
                if (fermare) return 0
                val pwd = RichiestaPasswordCreaLink.chiedifnz(nome, tentativo, errore)
                if (fermare) return 0
                // A refused prompt ends as interrupted, so the item goes to pause and not to
                // error.
                if (pwd == null) {
                    v.messaggio = "Download annullato: password non fornita."
                    return 0
                }
                val esito = ClienteCreaLink.sbloccafnz(dominio, codice, pwd)
                if (esito.ok && esito.token.isNotEmpty()) {
                    token = esito.token
                    break
                }
                tentativo++
                errore = esito.messaggio.ifEmpty { "Password errata." }
            } while (tentativo < glocrealinktentativimax)
            if (token == null) {
                v.messaggio = errore
                return 2
            }
        } else {
            // pacchetto libero: il token si ottiene subito
            val esito = ClienteCreaLink.sbloccafnz(dominio, codice, null)
            if (!esito.ok || esito.token.isEmpty()) {
                v.messaggio = GestoreReti.causacompletafnz(c,
                    if (esito.messaggio.isNotEmpty()) esito.messaggio else "Impossibile avviare il download")
                return 2
            }
            token = esito.token
        }
        // dati per il download e per la conferma finale
        v.tokencrealink = token
        v.crealinkgdpr = info.gdpr
        v.crealinkmonouso = info.monouso
        v.crealinkshaatteso = info.sha256
        val nomereale = nomefilecrealinkfnz(info.nomefile, info.estensione, codice)
        val mimereale = mimedaestensionecrealinkfnz(info.estensione)
        val urlscarico = ClienteCreaLink.urlscaricafnz(dominio, codice, token)
        // CreaLink downloads are always treated as range-capable, with no ETag. A server-side
        // change is then detected only by size.
        applicarisultatosondafnz(info.dimensione, true, mimereale, "", "", urlscarico, nomereale)
        return -1
    }

    // ------------------------------------------------------------
    // Recupera il file in cui scrivere (gia' creato o parziale), oppure lo crea ora,
    // e lo porta alla dimensione finale se nota.
    private fun preparadestinazionefnz(): Boolean {
        var pfd: ParcelFileDescriptor? = null
        if (v.uri.isNotEmpty()) {
            pfd = SalvataggioFile.aprifnz(c, Uri.parse(v.uri))
            if (pfd == null) {
                // uri non piu' valido (file spostato/cancellato): riparti da zero
                v.azzeraprogressofnz()
                v.uri = ""
            }
        }
        if (pfd == null) {
            val uri = SalvataggioFile.creafnz(c, v.nomefile, v.mime)
                ?: run { v.messaggio = "Impossibile creare il file nella cartella Download"; return false }
            v.uri = uri.toString()
            // il sistema puo' aver assegnato un nome diverso: memorizza quello reale
            SalvataggioFile.nomeassegnatofnz(c, uri)?.let { v.nomefile = it }
            pfd = SalvataggioFile.aprifnz(c, uri)
                ?: run { v.messaggio = "Impossibile aprire il file di destinazione"; return false }
        }
        // un solo stream, tenuto aperto per tutto il download
        val out = ParcelFileDescriptor.AutoCloseOutputStream(pfd)
        flusso = out

        canale = out.channel
        if (v.totale > 0) {
            try {
                // Pre-sizing lets blocks be written at any offset. A failure here is ignored, and
                // the size check in finalizzafnz reports it later.
                if (out.channel.size() != v.totale)
                    Os.ftruncate(pfd.fileDescriptor, v.totale)
            } catch (_: Exception) {}
        }
        v.sporco = true
        ArchivioDownload.salvafnz(c, v)
        return true
    }

    private fun chiudicanalefnz() {
        // chiude il flusso di output e con esso il canale
        try { flusso?.close() } catch (_: Exception) {}
        flusso = null
        canale = null
    }

    // ------------------------------------------------------------
    // Download a blocchi paralleli sulle reti abilitate (server con supporto ai range).
    //   0=interrotto (o sospeso per limite dati), 1=completato, 2=errore
    private fun eseguiblocchifnz(): Int {
        var ultimosalvataggio = System.currentTimeMillis()
        val coda = MotoreCodaBlocchiFnz(
            c = c,
            urlfinaleiniziale = v.urlfinale,
            totale = v.totale,
            dimblocco = v.dimblocco,
            sink = SinkFileFnz { canale },
            scaricati = v.scaricati,
            bytesrete = v.bytesrete,
            completati = v.completati,
            connessioni = connessioni,
            fermarefnz = { fermare },
            datipermessifnz = { idrete ->
                if (idrete == GestoreReti.iddati) {
                    val ok = LimitiDati.datipermessifnz(c, v)
                    v.limiteraggiunto = !ok
                    ok
                } else true
            },
            maxconnessionifnz = { Configurazione.connessionifnz(c) },
            timeoutstallosec = glotimeoutstallosec,
            attendifnz = { attendifnz(it) },
            arrestoimmediatofnz = {
                GestoreReti.retefnz(GestoreReti.idwifi) == null && v.limiteraggiunto
            },
            ongirofnz = {
                val ora = System.currentTimeMillis()
                // salva solo se l'elemento e' cambiato e dopo il periodo minimo
                if (v.sporco && ora - ultimosalvataggio >= gloperiodosalvataggioms) {
                    ArchivioDownload.salvafnz(c, v)
                    ultimosalvataggio = ora
                }
            },
            onbytefnz = { idrete, bytes -> if (idrete == GestoreReti.iddati) LimitiDati.aggiungibytesfnz(c, bytes) },
            onbloccocompletatofnz = { v.sporco = true })

        val esito = coda.eseguifnz()
        // The queue may have moved to a different address, so the one it ended on is kept for
        // later runs.
        v.urlfinale = coda.urlfinalefnz()
        ArchivioDownload.salvafnz(c, v)

        return when (esito) {
            EsitoCodaBlocchi.completato -> finalizzafnz()
            // When the limit is reached, a stall counts as a pause, so the download can resume
            // later.
            EsitoCodaBlocchi.stallo -> if (v.limiteraggiunto) {
                // limite dati mobili: resta sospeso invece di andare in errore
                v.messaggio = if (GestoreReti.retefnz(GestoreReti.idwifi) == null)
                    "Limite dati mobili raggiunto."
                else
                    "Limite dati mobili raggiunto: riprendi con il Wi-Fi o aumenta il limite."
                0
            } else {
                v.messaggio = GestoreReti.causacompletafnz(c,
                    "Download fermo: nessun blocco scaricato da $glotimeoutstallosec secondi " +
                    "(${v.completati.cardinality()} di ${v.numblocchifnz()} blocchi completati)")
                2
            }
            else -> 0
        }
    }

    private fun registrafnz(conn: HttpURLConnection) {
        connessioni.add(conn)
    }

    private fun rimuovifnz(conn: HttpURLConnection?) {
        if (conn == null) return
        connessioni.remove(conn)
        try { conn.disconnect() } catch (_: Exception) {}
    }

    // Flusso unico (server senza range) sulla rete migliore, ripartendo da zero.
    // Sulla rete dati rispetta il limite dati mobili sospendendo il download.
    // 0=interrotto(sospeso), 1=completato, 2=fallito
    private fun eseguiflussounicofnz(): Int {
        val idmigliore = GestoreReti.idmigliorefnz(c)
        var conn: HttpURLConnection? = null
        val rete = if (idmigliore >= 0) GestoreReti.reteperbindfnz(c, idmigliore) else null
        val idsessione = if (idmigliore >= 0) idmigliore else GestoreReti.idperretefnz(c, rete)
        // The stream always starts from byte 0, so any counts from an earlier run are cleared
        // first.
        v.azzeraprogressofnz()
        try {
            val canaleAperto = canale ?: return 2
            conn = SondaServer.apriconnessionefnz(rete, v.urlfinale)
            // Registered so that fermafnz can disconnect a read that is blocked. It is removed in
            // the finally block.
            registrafnz(conn)
            if (fermare) return 0
            val codice = conn.responseCode
            if (codice != HttpURLConnection.HTTP_OK) {
                v.messaggio = GestoreReti.causacompletafnz(c,
                    "Il server ha risposto con errore ${codice} (indirizzo ${v.urlfinale})")
                return 2
            }

            val sorgente = conn.inputStream
            val buffer = ByteArray(64 * 1024)
            var scritti = 0L
            while (true) {
                if (fermare) return 0
                // The limit is checked before each read, so mobile traffic can pass it by up to
                // one buffer (64 KiB).
                if (idsessione == GestoreReti.iddati && !LimitiDati.datipermessifnz(c, v)) {
                    // limite dati raggiunto: sospende invece di segnare errore
                    v.limiteraggiunto = true
                    v.messaggio = "Limite dati mobili raggiunto."
                    return 0
                }
                val letti = sorgente.read(buffer)
                if (letti < 0) break   // fine del flusso
                val bb = ByteBuffer.wrap(buffer, 0, letti)
                // A positional write may store fewer bytes than asked. Advancing scritti by the
                // returned count keeps the file offset equal to the bytes written.
                while (bb.hasRemaining()) scritti += canaleAperto.write(bb, scritti)
                v.scaricati.addAndGet(letti.toLong())
                v.bytesrete[idsessione].addAndGet(letti.toLong())
                if (idsessione == GestoreReti.iddati) LimitiDati.aggiungibytesfnz(c, letti.toLong())
            }
            // Only a declared size is enforced. With an unknown size, whatever arrived up to end
            // of stream is accepted.
            if (v.totale > 0 && scritti != v.totale) {
                v.messaggio = "Download incompleto."
                return 2
            }
            v.totale = scritti
            // Cuts off any longer stale content left in a reused file, so the file ends at the
            // last byte received.
            canaleAperto.truncate(scritti)
            return finalizzafnz()
        } catch (t: Exception) {
            // After a stop, the exception usually comes from the disconnect in fermafnz, so it
            // counts as an interrupt.
            if (fermare) return 0
            GestoreReti.registraerrorefnz(c, idsessione, "flusso unico", t, "")
            v.messaggio = GestoreReti.causacompletafnz(c, "Download interrotto")
            return 2
        } finally {
            rimuovifnz(conn)
        }
    }

    // ------------------------------------------------------------
    private fun finalizzafnz(): Int {
        // verifica la dimensione sul canale prima di chiuderlo
        try {
            val dimensione = canale?.size() ?: -1L
            // A negative total means the size is unknown, and the check is skipped.
            if (v.totale >= 0 && dimensione != v.totale) {
                v.messaggio = "Verifica della dimensione non riuscita."
                return 2
            }
        } catch (_: Exception) {
            v.messaggio = "Verifica della dimensione non riuscita."
            return 2
        }
        // verifica del contenuto con lo SHA-256 atteso da CreaLink, prima di chiudere/pubblicare il file
        if (v.iscrealink && v.crealinkshaatteso.isNotEmpty()) {
            // The hash is read through a read-only descriptor of the same file (the output channel is
            // write-only). A hash that can't be computed is empty, which counts as a mismatch.
            val sha = try { ParcelFileDescriptor.AutoCloseInputStream(c.contentResolver.openFileDescriptor(Uri.parse(v.uri), "r")).use { calcolasha256crealinkfnz(it.channel) } } catch (_: Exception) { "" }
            if (sha.isEmpty() || !sha.equals(v.crealinkshaatteso, ignoreCase = true)) {
                v.messaggio = "Verifica del file non riuscita: il contenuto scaricato non corrisponde."
                GestoreLog.scrivilogfnz(c, "Motore", "sha256 ${v.id}", "ERRORE", "atteso=${v.crealinkshaatteso} calcolato=$sha")
                return 2
            }
        }

        // The output must be closed before SalvataggioFile.finalizzafnz publishes the file.
        chiudicanalefnz()
        val pubblicato = SalvataggioFile.finalizzafnz(c, Uri.parse(v.uri))
        if (!pubblicato) {
            v.messaggio = "Impossibile completare il salvataggio del file."
            return 2
        }
        // file salvato: solo ora si conferma il download a CreaLink
        if (v.iscrealink) {
            // la conferma non influisce sull'esito: un suo errore viene solo registrato
            val dominio = Configurazione.dominiocrealinkfnz(c)
            // Confirmation is sent only after the file is saved. A failure is logged and still
            // returns 1.
            val confermato = try { ClienteCreaLink.confermafnz(dominio, v.pacchettocrealink, v.tokencrealink) } catch (_: Exception) { false }
            if (!confermato) {
                GestoreLog.scrivilogfnz(c, "Motore", "appconferma ${v.id}", "WARN", "conferma non riuscita (file comunque salvato)")
            }
        }
        v.messaggio = ""
        // Makes the progress count match the final size, whatever the counters held.
        v.scaricati.set(v.totale)
        v.sporco = true
        ArchivioDownload.salvafnz(c, v)
        GestoreLog.scrivilogfnz(c, "Motore", "completato ${v.id}", "OK",
            "${v.nomefile} byte=${v.totale} wifi=${v.bytesrete[0].get()} dati=${v.bytesrete[1].get()}")
        return 1
    }

}
