/*
 * Draws the speed test panel and a single result line. RiquadroProvaVelocitaFnz loads the token,
 * the preset and the test size from Configurazione into local state. It also observes the states
 * of ProvaVelocita and ProvaVelocitaInvio, and passes everything to ContenutoProvaVelocitaFnz
 * inside a collapsible GruppoFnz. The help dialog is driven by the aiuto flag, which the panel
 * also receives. Both tests' running flags are taken from their fase value.
 */
package it.dortalin.nasosandownload

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One result line, where colore tints only the dot. The label and the value use fixed theme
 * colours.
 */
@Composable
fun RigaRisultatoFnz(etichetta: String, valore: String, colore: Color) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // A 10dp square clipped with 5dp corners draws a circle.
        Box(
            Modifier
                .size(10.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(colore)
        )
        // weight(1f) gives the label the leftover width, pushing the value to the right edge.
        Text(etichetta, color = Colori.testoetichette, fontSize = 13.sp, modifier = Modifier.padding(start = 8.dp).weight(1f))
        Text(valore, color = Colori.testoinput, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}


/**
 * Riquadro della prova di velocita' verso il proprio sito: token, preset e dimensione del test,
 * con la finestra di aiuto per la configurazione del sito.
 */
@Composable
fun RiquadroProvaVelocitaFnz(c: Context, unita: Int) {
    // rememberSaveable keeps edits across recreation; Configurazione is read only on the first
    // composition.
    val token = rememberSaveable { mutableStateOf(Configurazione.tokentestfnz(c)) }
    // Holds an index into glotagliatestopzionimb, not a size in megabytes. A stored size missing
    // from the options makes indexOf return -1, which is clamped to 0 so the first option is
    // shown. It uses remember, so after recreation it is rebuilt from Configurazione.
    val indicetagliatest = remember {
        mutableStateOf(
            glotagliatestopzionimb.indexOf(Configurazione.tagliatestmbfnz(c)).coerceAtLeast(0)
        )
    }
    // Unlike indicetagliatest, this survives recreation. Its value is an index into
    // PresetVelocita.elencofnz() and picks presetCorrente below.
    val presettest = rememberSaveable { mutableStateOf(Configurazione.presettestfnz(c)) }

    // The MutableState object is kept, not just a delegated var, so ContenutoProvaVelocitaFnz gets
    // the same flag that aiutoAperto reads and writes here. A true value set from either side
    // shows the dialog at the end.
    val aiuto = remember { mutableStateOf(false) }
    var aiutoAperto by aiuto
    // collectAsState recomposes the panel whenever a test publishes a new state. Both State
    // objects are also passed to the panel.
    val stato = ProvaVelocita.stato.collectAsState()
    val statoInvio = ProvaVelocitaInvio.stato.collectAsState()
    // Only fase 1 counts as running; every other value gives false.
    val downloadincorso = stato.value.fase == 1
    val invioincorso = statoInvio.value.fase == 1
    // presettest.value must be a valid index into elencofnz(), otherwise this lookup throws.
    val presetCorrente = PresetVelocita.elencofnz()[presettest.value]
    // I campi del riquadro si alimentano dal preset scelto.
    val sitotest = remember(presettest.value) { mutableStateOf(PresetVelocita.sitofnz(c, presetCorrente)) }
    // Gruppo espanso: "provavelocita" quando aperto, "" quando chiuso.
    var gruppoaperto by rememberSaveable { mutableStateOf("") }
    // The lambda toggles between the group key and "", so a second tap closes the group.
    GruppoFnz("Prova velocit\u00e0", "provavelocita", gruppoaperto, { gruppoaperto = if (gruppoaperto == "provavelocita") "" else "provavelocita" }) {
        // The panel saves each choice itself; its buttons start the tests, which read the saved
        // settings.
        ContenutoProvaVelocitaFnz(
            downloadincorso, presettest, c, sitotest, presetCorrente, token, unita, aiuto,
            indicetagliatest, invioincorso, stato, statoInvio
        )
    }

    // The button and the dismiss action both close the dialog through the same flag.
    if (aiutoAperto) {
        // Istruzioni per configurare il sito di prova.
        FinestraScelteFnz(
            "Come configurare il tuo sito",
            "1. Carica i file down.php e up.php (li trovi nel kit) su un tuo sito web, oppure su un PC con PHP installato e un indirizzo di rete locale.\n" +
                "2. Scegli una parola segreta (il token) e scrivila qui nel campo Token.\n" +
                "3. Scrivi la stessa identica parola dentro down.php e up.php, nella riga che inizia con \$tokenatteso.\n" +
                "4. Incolla qui, nel campo Sito test, l'indirizzo della cartella dove hai caricato i due file.",
            listOf(PulsanteFinestra("Capito", RuoloPulsante.conferma, { aiutoAperto = false })),
            { aiutoAperto = false }
        )
    }
}
