/*
 * Chooses the root screen from a saved number (main, settings or manual) and passes settings a
 * saved starting-group key, which the main screen sets to empty or "permessi" before switching.
 * Back returns to the main screen whenever another screen is shown.
 */
package it.dortalin.nasosandownload

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier

@Composable
fun RadiceFnz() {
    // 0 = principale, 1 = impostazioni, 2 = manuale
    var schermata by rememberSaveable { mutableStateOf(0) }
    var gruppoiniziale by rememberSaveable { mutableStateOf("") }

    BackHandler(enabled = schermata != 0) { schermata = 0 }

    Box(modifier = Modifier.fillMaxSize().background(Colori.sfondoprincipale)) {
        when (schermata) {
            1 -> {
                SchermataImpostazioniFnz(gruppoiniziale, { schermata = 0 }, { schermata = 2 })
            }
            2 -> ManualeFnz { schermata = 0 }
            else -> SchermataPrincipaleFnz(
                { gruppoiniziale = ""; schermata = 1 },
                { schermata = 2 },
                { gruppoiniziale = "permessi"; schermata = 1 }
            )
        }
        // These are drawn after the chosen screen inside the same Box, so the global notice and
        // the password dialog sit above every screen.
        AvvisoGlobaleFnz()
        FinestraPasswordCreaLinkFnz()
    }
}
