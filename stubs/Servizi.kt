// Sostituisce: la parte di Android che esegue i servizi dell'app. Sotto Robolectric
// startService / startForegroundService registrano soltanto l'intent; qui, come farebbe il
// sistema, si crea il servizio (una istanza per classe), gli si consegna ogni avvio con
// onStartCommand e un startId crescente, lo si distrugge su stopSelf(startId corrente) /
// stopSelf() / stopService. Le notifiche (quella in primo piano compresa) si leggono da
// ShadowNotificationManager. Tutto va chiamato sul thread principale (quello del test).
@file:Suppress("DEPRECATION")

package stubs

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object Servizi {

    private class Avviato(val controllore: ServiceController<out Service>) {
        var ultimoid = 0
    }

    private val attivi = LinkedHashMap<String, Avviato>()

    /**
     * Consegna ai servizi gli avvii e le fermate registrati finora (ognuno una volta sola) e
     * distrugge quelli che si sono fermati da se'. Ritorna quanti avvii ha consegnato.
     */
    fun avviaserviziattesifnz(app: Application = RuntimeEnvironment.getApplication()): Int {
        val sa = shadowOf(app)
        // Every recorded stop is applied before any recorded start, whereas Android handles them
        // in the order they were made: a start followed by stopService within one batch leaves the
        // service running here but destroyed in Android.
        while (true) {
            val intento = sa.nextStoppedService ?: break
            val k = intento.component?.className ?: continue
            // The service is destroyed even if clients are bound, while Android keeps a bound
            // service alive after stopService.
            attivi.remove(k)?.controllore?.destroy()
        }
        var consegnati = 0
        while (true) {
            val intento = sa.nextStartedService ?: break
            val k = intento.component?.className ?: continue
            var a = attivi[k]
            if (a == null) {
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(k, true, app.classLoader) as Class<Service>
                a = Avviato(Robolectric.buildService(cls, intento).create())
                attivi[k] = a
            }
            a.ultimoid++
            a.controllore.withIntent(intento).startCommand(0, a.ultimoid)
            consegnati++
        }
        fermatidasefnz()
        return consegnati
    }

    /**
     * stopSelf(id) ferma solo se id e' l'ultimo avvio consegnato; stopSelf() (id 0 nello shadow)
     * ferma sempre, come in Android.
     */
    private fun fermatidasefnz() {
        for ((k, a) in attivi.entries.toList()) {
            val s = shadowOf(a.controllore.get())
            if (!s.isStoppedBySelf) continue
            if (s.stopSelfId == 0 || s.stopSelfId == a.ultimoid || s.stopSelfResultId == a.ultimoid) {
                attivi.remove(k)
                a.controllore.destroy()
            }
        }
    }

    /** L'istanza in esecuzione della classe, o null. */
    fun <T : Service> serviziofnz(cls: Class<T>): T? = attivi[cls.name]?.controllore?.get()?.let { cls.cast(it) }

    /** Distrugge tutti i servizi in esecuzione (per la fine di un test o dell'avvio). */
    fun fermatuttifnz() {
        for (a in attivi.values.toList().reversed()) {
            try { a.controllore.destroy() } catch (_: Exception) {}
        }
        attivi.clear()
    }

    /** Le notifiche mostrate ora, come "titolo | testo". */
    fun notifichefnz(c: Context = RuntimeEnvironment.getApplication()): List<String> {
        val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return shadowOf(nm).allNotifications.map { testonotificafnz(it) }
    }

    fun testonotificafnz(n: Notification): String {
        val e = n.extras
        val titolo = e?.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: ""
        val testo = e?.getCharSequence(Notification.EXTRA_TEXT)?.toString() ?: ""
        return "$titolo | $testo"
    }
}
