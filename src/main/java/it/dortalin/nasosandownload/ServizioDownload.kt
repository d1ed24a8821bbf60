package it.dortalin.nasosandownload

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Servizio in primo piano dell'app: notifica con l'avanzamento (comprese la velocita Wi-Fi e
 * Dati), prende i blocchi (wake lock e Wi-Fi lock) durante i download e avvia [GestoreReti].
 *
 * Resta vivo finche ci sono download attivi: quando per alcuni secondi di fila non ce n'e
 * nessuno si ferma da solo.
 */
class ServizioDownload : Service() {

    companion object {
        /**
         * Action of the "Pausa tutto" button in the notification. onStartCommand checks for it on
         * every start.
         */
        val azionepausatutto = "it.dortalin.nasosandownload.PAUSATUTTO"
        val idcanale = "download"
        val idnotifica = 1
        // Secondi di fila senza download attivi prima di fermarsi da solo.
        val ticksinattivimax = 3

        /**
         * Starting a foreground service can throw, for example when a start from the background is
         * not allowed. The error is only logged.
         */
        fun avviafnz(c: Context) {
            try {
                ContextCompat.startForegroundService(
                    c, Intent(c, ServizioDownload::class.java)
                )
            } catch (e: Exception) {
                GestoreLog.scrivilogfnz(c, "Servizio", "avvia", "ERRORE", e.toString())
            }
        }
    }

    private var ticker: Thread? = null
    @Volatile private var fermaticker = false
    /**
     * Volatile because the ticker thread reads it while onStartCommand writes it.
     */
    @Volatile private var ultimostartid = 0
    private var wakelock: PowerManager.WakeLock? = null
    private var wifilock: WifiManager.WifiLock? = null
    private var ultimotesto = ""

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Ultimo avvio ricevuto: l'arresto automatico usa questo id.
        ultimostartid = startId
        creacanalefnz(this)
        // Dalla notifica: "Pausa tutto".
        if (intent?.action == azionepausatutto) {
            GestoreDownload.pausatuttifnz(this)
        }
        // This must follow every startForegroundService promptly, including the starts from the
        // pause action. The first notification has an empty text, so it shows "Preparazione...".
        ServiceCompat.startForeground(
            this, idnotifica, costruiscinotificafnz(Riepilogo(), ""),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        )

        // Repeated starts do not stack locks, because each lock is created and acquired only while
        // its field is null.
        prendiblocchifnz()
        // Only the first start (no ticker yet) owns GestoreReti, as onDestroy releases it once.
        if (ticker == null) GestoreReti.avviafnz(this)

        // Only one ticker thread runs per service instance.
        if (ticker == null) {
            fermaticker = false
            ticker = Thread({ ciclofnz() }, "ticker-download").also { it.start() }
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY
    }

    /** Tempo del servizio in primo piano scaduto: metti in pausa tutto e fermati. */
    override fun onTimeout(startId: Int, fgsType: Int) {
        GestoreDownload.pausatuttifnz(this)
        stopSelf()
    }

    private fun ciclofnz() {
        var inattivi = 0
        // With a 1 s tick and ticksinattivimax = 3, about 3 idle seconds in a row stop the
        // service. Any active download resets the count.
        while (!fermaticker) {
            try {
                Thread.sleep(1000)
            } catch (e: InterruptedException) {
                return
            }
            GestoreDownload.campionafnz(this)
            aggiornanotificafnz(GestoreDownload.riepilogo.value)
            // Se non c'e nulla da fare da un po', fermati da soli.
            val idavvio = ultimostartid
            if (GestoreDownload.attivifnz() == 0) {
                inattivi++
                if (inattivi >= ticksinattivimax) {
                    // This stops the service only if no newer start arrived after idavvio was
                    // read, so a fresh start keeps it running, and the ticker with it, which
                    // then stops it with the newer id. onDestroy ends the ticker.
                    stopSelf(idavvio)
                    inattivi = 0
                }
            } else {
                inattivi = 0
            }
        }
    }

    override fun onDestroy() {
        // The ticker is stopped first so it no longer updates the notification or calls stopSelf
        // during shutdown.
        fermaticker = true
        ticker?.interrupt()
        ticker = null
        rilasciablocchifnz()
        GestoreReti.fermafnz(this)
        // Salva lo stato dei download prima di chiudere.
        GestoreDownload.salvatuttofnz(this)
        GestoreDownload.campionafnz(this)
        super.onDestroy()
    }

    private fun prendiblocchifnz() {
        try {
            if (wakelock == null) {
                val pm = getSystemService(POWER_SERVICE) as PowerManager
                wakelock = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "nasosandownload:download"
                ).apply {
                    // Not reference counted, so one release frees the lock however many times it
                    // was acquired. The timeout is 6 × 60 × 60 × 1000 = 21,600,000 ms.
                    setReferenceCounted(false)
                    acquire(6 * 60 * 60 * 1000L)   // tetto di sicurezza: 6 ore
                }
            }
            if (wifilock == null) {
                val wm = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
                wifilock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "nasosandownload:wifi").apply {
                    setReferenceCounted(false)
                    acquire()
                }
            }
        } catch (e: Exception) {
            // If a lock fails, the failure is logged and the service keeps running without that
            // lock.
            GestoreLog.scrivilogfnz(this, "Servizio", "blocchi", "WARN", e.toString())
        }
    }

    private fun rilasciablocchifnz() {
        try {
            // A lock is released only if it is still held. Errors are swallowed so that shutdown
            // continues.
            if (wakelock?.isHeld == true) wakelock?.release()
        } catch (e: Exception) { }
        wakelock = null
        try {
            if (wifilock?.isHeld == true) wifilock?.release()
        } catch (e: Exception) { }
        wifilock = null
    }

    private fun creacanalefnz(c: Context) {
        val nm = c.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only once. Later calls find it and skip creation.
        if (nm.getNotificationChannel(idcanale) == null) {
            val canale = NotificationChannel(
                idcanale, "Download", NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Avanzamento dei download"
                setShowBadge(false)
            }
            nm.createNotificationChannel(canale)
        }
    }

    private fun costruiscinotificafnz(r: Riepilogo, testo: String): Notification {
        // Request codes 0 and 1 keep the two PendingIntents apart. FLAG_IMMUTABLE is required when
        // targeting Android 12 or later.
        val tocca = PendingIntent.getActivity(
            this, 0,
            Intent(this, PrincipaleActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val pausa = PendingIntent.getService(
            this, 1,
            Intent(this, ServizioDownload::class.java).setAction(azionepausatutto),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val titolo = if (r.attivi > 0) "Download in corso: ${r.attivi}" else "Download"
        return NotificationCompat.Builder(this, idcanale)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(titolo)
            .setContentText(testo.ifEmpty { "Preparazione..." })
            .setContentIntent(tocca)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .addAction(0, "Pausa tutto", pausa)
            .build()
    }

    private fun aggiornanotificafnz(r: Riepilogo) {
        val unita = Configurazione.unitavelocitafnz(this)
        val testo = formatvelocitafnz(r.vtotale, unita) +
            "  (Wi-Fi ${formatvelocitafnz(r.vwifi, unita)}" +
            " | Dati ${formatvelocitafnz(r.vdati, unita)})"
        // Aggiorna la notifica solo se cambia qualcosa.
        val firma = "${r.attivi}$testo"
        // attivi is part of the key because the title depends on it even when the speeds stay the
        // same.
        if (firma == ultimotesto) return
        ultimotesto = firma
        try {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(idnotifica, costruiscinotificafnz(r, testo))
        } catch (e: Exception) {
            // Errori della notifica ignorati.
        }
    }
}
