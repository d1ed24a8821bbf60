/*
 * Main activity that hosts the Compose root RadiceFnz with transparent dark system bars. On a
 * fresh creation it handles the launch intent and asks for notification permission once; later
 * intents arrive through onNewIntent. Each onStop saves every download through GestoreDownload,
 * and each onResume bumps the gloripresa counter.
 */
package it.dortalin.nasosandownload

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

class PrincipaleActivity : ComponentActivity() {

    /**
     * Registered as a field initializer so it exists before the activity starts, as the Activity
     * Result API requires; the result is ignored.
     */
    private val richiedinotifiche =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            SystemBarStyle.dark(Color.TRANSPARENT),
            SystemBarStyle.dark(Color.TRANSPARENT),
        )
        // Skipped on recreation, such as rotation, so the intent is not handled twice and the
        // permission is not asked again.
        if (savedInstanceState == null) {
            gestisciintentfnz(this, intent)
            chiedinotifichefnz()
        }
        setContent { RadiceFnz() }
    }

    override fun onStop() {
        super.onStop()
        GestoreDownload.salvatuttofnz(this)
    }

    override fun onResume() {
        super.onResume()
        // Segnala il ritorno in primo piano a chi osserva gloripresa.
        gloripresa.intValue = gloripresa.intValue + 1
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this one, not the launch intent.
        setIntent(intent)
        gestisciintentfnz(this, intent)
    }

    private fun chiedinotifichefnz() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (Configurazione.leggibooleanfnz(
                this, Configurazione.chiavenotificheschieste, false)) return
        // The flag is saved before asking, so the prompt appears at most once even if the user
        // dismisses it.
        Configurazione.scrivibooleanfnz(this, Configurazione.chiavenotificheschieste, true)
        val ok = ContextCompat.checkSelfPermission(
            this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        if (!ok) {
            richiedinotifiche.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
