/*
 * Builds the list of settings the app checks, each pairing a check that maps the current system
 * state to a green, yellow or red state with an action that opens the matching system settings
 * screen. The list is rebuilt on every call, so each check reads the state at that moment.
 * controllostatofnz runs every check and reduces the results to two flags: whether all are green,
 * and whether a necessary one is not. With the three entries shown, all marked not necessary, the
 * second flag stays false.
 */
package it.dortalin.nasosandownload

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

object Permessi {

    fun elencofnz(): List<VocePermesso> = listOf(
        VocePermesso(
            id = "notifiche",
            etichetta = "Notifiche",
            nota = "Mostrano l'avanzamento dei download e il pulsante per fermarli dalla barra.",
            necessario = false,
            verifica = { c ->
                try {
                    // If the query itself throws, the state is reported as yellow (unknown) rather
                    // than red (off).
                    if (NotificationManagerCompat.from(c).areNotificationsEnabled()) StatoPermesso.verde else StatoPermesso.rosso
                } catch (e: Exception) { StatoPermesso.giallo }
            },
            azione = { c ->
                val i = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                i.putExtra(Settings.EXTRA_APP_PACKAGE, c.packageName)
                apriimpostazionifnz(c, i)
            }
        ),
        VocePermesso(
            id = "avvioautomatico",
            etichetta = "Avvio automatico",
            nota = "Su alcuni produttori (Xiaomi, Huawei, Oppo, Vivo, OnePlus...) va attivato a parte, altrimenti il sistema puo' chiudere i download in background.",
            necessario = false,
            verifica = { c ->
                if (Configurazione.avvioautomaticoconfermatofnz(c)) StatoPermesso.verde else StatoPermesso.giallo
            },
            azione = { c -> apriavvioautomaticofnz(c) }
        ),
        VocePermesso(
            id = "fotocamera",
            etichetta = "Fotocamera",
            nota = "Serve solo per scansionare il QR del biglietto di upload da un PC. Senza, puoi comunque incollare il link del biglietto e scegliere il file sul telefono.",
            necessario = false,
            verifica = { c ->
                val ok = ContextCompat.checkSelfPermission(c, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                if (ok) StatoPermesso.verde else StatoPermesso.giallo
            },
            azione = { c ->
                apriimpostazionifnz(c, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + c.packageName)))
            }
        )
    )

    /** Restituisce (tutto verde, c'e' un permesso necessario non verde). */
    fun controllostatofnz(c: Context): Pair<Boolean, Boolean> {
        // Example: notifications off gives red and the camera not granted gives yellow, so this
        // returns (false, false), since neither entry is necessary.
        var tuttoverde = true
        var bloccante = false
        for (v in elencofnz()) {
            // A check that throws counts as yellow, so it clears the all-green flag but never
            // aborts the loop.
            val s = try { v.verifica(c) } catch (e: Exception) { StatoPermesso.giallo }
            if (s != StatoPermesso.verde) {
                tuttoverde = false
                // Only entries marked necessary can set the blocking flag; optional ones just
                // clear the all-green flag.
                if (v.necessario) bloccante = true
            }
        }
        return Pair(tuttoverde, bloccante)
    }
}
