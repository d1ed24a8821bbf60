/*
 * Keeps uploads alive in a foreground service. Every start call re-enters the foreground and takes
 * a wake lock and a Wi-Fi lock. Only the first start launches GestoreReti and the ticker thread.
 * The ticker samples GestoreCaricamento and redraws the notification only when its content
 * changes. When idle, it calls stopSelf with the latest start id. The notification's pause action
 * comes back as another start. onDestroy stops the ticker, releases the locks and GestoreReti,
 * then saves state.
 */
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
 * Servizio in primo piano dei caricamenti: un ticker campiona ogni secondo e
 * aggiorna una notifica fissa con le velocita' (totale, Wi-Fi, dati) e il
 * pulsante "Pausa tutto". Dopo alcuni tick senza caricamenti attivi si ferma da solo.
 */
class ServizioCaricamento : Service() {

    /**
     * Null until prendiblocchifnz creates it. Because creation happens only when null, repeated
     * starts do not stack locks.
     */
    private var wakelock: PowerManager.WakeLock? = null
    private var wifilock: WifiManager.WifiLock? = null
    /**
     * Volatile because onDestroy sets it on the main thread while the ticker thread reads it.
     */
    @Volatile private var fermaticker = false
    /**
     * Non-null from the first start until onDestroy. It also marks whether this start is the
     * first.
     */
    private var ticker: Thread? = null
    /**
     * Signature of the last notification posted, used to skip identical redraws.
     */
    private var ultimotesto = ""
    // id dell'ultimo avvio ricevuto, usato da stopSelf(startId) nel ticker.
    @Volatile private var ultimostartid = 0

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ultimostartid = startId
        // The channel must exist before startForeground posts its notification.
        creacanalefnz(this)
        if (intent?.action == azionepausatutto) {
            GestoreCaricamento.pausatuttifnz(this)
        }
        // This runs on every start, including the pause action, because a service launched with
        // startForegroundService must enter the foreground. The placeholder shows "Caricamento"
        // and "Preparazione...".
        ServiceCompat.startForeground(
            this, idnotifica,
            costruiscinotificafnz(RiepilogoCaricamento(), ""),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        )
        prendiblocchifnz()
        // Only the first start (no ticker yet) owns GestoreReti, as onDestroy releases it once.
        if (ticker == null) GestoreReti.avviafnz(this)
        if (ticker == null) {
            fermaticker = false
            ticker = Thread({ ciclofnz() }, "ticker-carica").also { it.start() }
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY
    }

    private fun ciclofnz() {
        var inattivi = 0
        while (!fermaticker) {
            try {
                // Sleeping first means the first sample comes one second after start.
                Thread.sleep(1000)
            } catch (e: InterruptedException) {
                // onDestroy interrupts the sleep, and this ends the thread.
                return
            }
            GestoreCaricamento.campionafnz(this)
            aggiornanotificafnz(GestoreCaricamento.riepilogo.value)
            val idavvio = ultimostartid
            if (GestoreCaricamento.attivifnz() != 0) {
                inattivi = 0
                continue
            }
            // Three consecutive idle ticks, about 3 seconds, stop the service; any active upload
            // resets the count. A start newer than idavvio keeps it running, and the ticker with
            // it; onDestroy ends the ticker.
            if (++inattivi >= ticksinattivimax) {
                stopSelf(idavvio)
                // Resetting the count means that, if a newer start keeps the service alive, the
                // next stop attempt waits another three idle ticks. For example, idle ticks 1 to 3
                // stop at tick 3, and the next attempt comes at tick 6.
                inattivi = 0
            }
        }
    }

    override fun onBind(i: Intent?): IBinder? = null

    /** Allo scadere del tempo concesso al servizio in primo piano: mette in
     *  pausa tutti i caricamenti e ferma il servizio. */
    override fun onTimeout(startId: Int, fgsType: Int) {
        GestoreCaricamento.pausatuttifnz(this)
        // Without a start id, this stops the service regardless of later starts.
        stopSelf()
    }

    override fun onDestroy() {
        // The flag stops a thread that is between sleeps, and the interrupt wakes one that is
        // sleeping.
        fermaticker = true
        ticker?.interrupt()
        ticker = null
        rilasciablocchifnz()
        GestoreReti.fermafnz(this)
        GestoreCaricamento.salvatuttofnz(this)
        GestoreCaricamento.campionafnz(this)
        super.onDestroy()
    }

    private fun prendiblocchifnz() {
        try {
            if (wakelock == null) {
                val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                // Because the lock is not reference-counted, a single release frees it. The timed
                // acquire of 21,600,000 ms releases it automatically if it is never freed.
                wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "nasosandownload:carica").apply {
                    setReferenceCounted(false)
                    // Limite massimo di sicurezza: 6 ore.
                    acquire(6L * 60L * 60L * 1000L)
                }
            }
            if (wifilock == null) {
                val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                wifilock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "nasosandownload:wificarica").apply {
                    setReferenceCounted(false); acquire()
                }
            }
        } catch (e: Exception) {
            // A failure is only logged, and the service keeps running without the locks.
            GestoreLog.scrivilogfnz(this, "ServizioCaricamento", "blocchi", "WARN", e.toString())
        }
    }

    private fun rilasciablocchifnz() {
        // isHeld is checked because the timed acquire may already have expired.
        try { if (wakelock?.isHeld == true) wakelock?.release() } catch (_: Exception) {}
        wakelock = null
        try { if (wifilock?.isHeld == true) wifilock?.release() } catch (_: Exception) {}
        wifilock = null
    }

    private fun creacanalefnz(c: Context) {
        val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only if missing, so an existing channel keeps its settings.
        if (nm.getNotificationChannel(idcanale) == null) {
            val ch = NotificationChannel(idcanale, "Caricamento", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Avanzamento dei caricamenti"
                setShowBadge(false)
            }
            nm.createNotificationChannel(ch)
        }
    }

    private fun costruiscinotificafnz(r: RiepilogoCaricamento, testo: String): Notification {
        // Tocco sulla notifica: apre l'activity principale.
        val pi = PendingIntent.getActivity(
            this, 10,
            Intent(this, PrincipaleActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // Tapping the action delivers azionepausatutto back to onStartCommand.
        val piPausa = PendingIntent.getService(
            this, 11,
            Intent(this, ServizioCaricamento::class.java).setAction(azionepausatutto),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // For example, attivi = 2 gives the title "Caricamento in corso: 2".
        val titolo = if (r.attivi > 0) "Caricamento in corso: ${r.attivi}" else "Caricamento"
        val corpo = testo.ifEmpty { "Preparazione..." }
        val b = NotificationCompat.Builder(this, idcanale)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle(titolo)
            .setContentText(corpo)
            .setContentIntent(pi)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .addAction(0, "Pausa tutto", piPausa)
        return b.build()
    }

    private fun aggiornanotificafnz(r: RiepilogoCaricamento) {
        // The unit is read on every tick, so a change takes effect within one second.
        val unita = Configurazione.unitavelocitafnz(this)
        val testo = formatvelocitafnz(r.vtotale, unita) +
                "  (Wi-Fi ${formatvelocitafnz(r.vwifi, unita)}" +
                " | Dati ${formatvelocitafnz(r.vdati, unita)})"
        // attivi is included because the title depends on it but testo does not. With equal
        // speeds, a change from 2 to 1 active uploads still redraws the notification.
        val firma = "${r.attivi}$testo"
        if (firma == ultimotesto) return
        ultimotesto = firma
        try {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Failures to post are ignored, and the next changed signature tries again.
            nm.notify(idnotifica, costruiscinotificafnz(r, testo))
        } catch (_: Exception) { }
    }

    companion object {
        val azionepausatutto = "it.dortalin.nasosandownload.CARICAPAUSATUTTO"
        val idcanale = "carica"
        val idnotifica = 2
        /**
         * With the one-second sleep, this is about three seconds of idleness.
         */
        val ticksinattivimax = 3

        fun avviafnz(c: Context) {
            try {
                // Any exception from the start request is logged, not rethrown.
                ContextCompat.startForegroundService(c, Intent(c, ServizioCaricamento::class.java))
            } catch (e: Exception) { GestoreLog.scrivilogfnz(c, "ServizioCaricamento", "avvia", "ERRORE", e.toString()) }
        }
    }
}
