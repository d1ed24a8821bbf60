/*
 * Builds the body of the speed-test panel from state the caller owns. Each choice updates a
 * MutableState passed in and is written to storage at once through Configurazione or
 * PresetVelocita. Preset and size changes are dropped while a download test runs, and the site and
 * token fields are disabled only then. The D and U buttons start or cancel ProvaVelocita and
 * ProvaVelocitaInvio, and the results shown come from the two State values of those tests.
 */
package it.dortalin.nasosandownload

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

// Preset and size change only while no download test runs: ProvaVelocita reads them at start,
// and the choice is saved at once so the next run (D or U) uses it.
private fun destinazioneScelta(downloadInCorso: Boolean, context: Context, destinazione: MutableState<Int>, indice: Int) {
    // Returning before the state is set keeps the picker on the old preset, because SceltaFnz gets
    // its selected index from destinazione.value.
    if (downloadInCorso) return
    destinazione.value = indice
    Configurazione.scriviintfnz(context, Configurazione.chiavepresettest, indice)
}

/**
 * This has the same guard as destinazioneScelta. indice must lie within glotagliatestopzionimb or
 * the lookup below throws; for example, indice 2 stores 2000.
 */
private fun dimensioneScelta(downloadInCorso: Boolean, context: Context, dimensione: MutableState<Int>, indice: Int) {
    if (downloadInCorso) return
    dimensione.value = indice
    // The index is saved as the size in MB, the form Configurazione.tagliatestmbfnz reads.
    Configurazione.scrivilongfnz(context, Configurazione.chiavetagliatestmb, glotagliatestopzionimb[indice])
}

// The site is saved under the key of the preset shown, so each preset keeps its own address.
private fun sitoTestScelto(context: Context, preset: PresetTest, sito: MutableState<String>, valore: String) {
    // The state is updated before saving, so the field shows each keystroke, and every change also
    // triggers a write.
    sito.value = valore
    PresetVelocita.scrivisitofnz(context, preset, valore)
}

/**
 * Unlike the site, the token is stored under a single key, so one token serves every preset.
 */
private fun tokenScelto(context: Context, token: MutableState<String>, valore: String) {
    token.value = valore
    Configurazione.scrivistringafnz(context, Configurazione.chiavetokentest, valore)
}

// Contenuto del riquadro: destinazione, sito, token, dimensione, pulsanti D/U e risultati.
@Composable
internal fun ContenutoProvaVelocitaFnz(
    downloadInCorso: Boolean,
    destinazione: MutableState<Int>,
    context: Context,
    sito: MutableState<String>,
    preset: PresetTest,
    token: MutableState<String>,
    unita: Int,
    mostraGuida: MutableState<Boolean>,
    dimensione: MutableState<Int>,
    invioInCorso: Boolean,
    statoProva: State<StatoProva>,
    statoProvaInvio: State<StatoProvaInvio>,
) {
    EtichettaVoceFnz(testo = "Destinazione della prova")
    // The destination is likewise an index into the order returned by PresetVelocita.elencofnz(),
    // not a name.
    SceltaFnz(
        PresetVelocita.elencofnz().map { it.nome },
        destinazione.value,
        { destinazioneScelta(downloadInCorso, context, destinazione, it) },
    )
    NotaVoceFnz(testo = "Hosting condiviso: la banda del server può limitare il trasferimento; il multi-rete potrebbe non aiutare in questo caso.")
    Spacer(Modifier.height(8.dp))

    EtichettaVoceFnz(testo = "Sito test")
    // The site and token fields are locked by downloadInCorso only, so they stay editable while
    // just the upload runs.
    CampoTestoFnz(
        valore = sito.value,
        abilitato = !downloadInCorso,
        onValore = { sitoTestScelto(context, preset, sito, it) },
    )

    EtichettaVoceFnz(testo = "Token")
    CampoTestoFnz(
        valore = token.value,
        abilitato = !downloadInCorso,
        tipotastiera = KeyboardType.Text,
        onValore = { tokenScelto(context, token, it) },
    )
    Spacer(Modifier.height(8.dp))

    // The setup guide button appears only for the custom preset; it only sets mostraGuida to true,
    // and showing or closing the guide is handled elsewhere.
    if (preset == PresetVelocita.altro) {
        PulsantePienoFnz(
            testo = "Come configurare il tuo sito",
            colore = Colori.bottoneneutro,
            modifier = Modifier.fillMaxWidth(),
            onClick = { mostraGuida.value = true },
        )
        Spacer(Modifier.height(10.dp))
    }

    EtichettaVoceFnz(testo = "Dimensione della prova")
    // The selected size is an index into this list, so 0 is 500 MB, 1 is 1 GB and 2 is 2 GB.
    // Reordering or adding labels changes which size a stored index means.
    SceltaFnz(
        listOf("500 MB", "1 GB", "2 GB"),
        dimensione.value,
        { dimensioneScelta(downloadInCorso, context, dimensione, it) },
    )
    Spacer(Modifier.height(10.dp))

    // Download and upload buttons follow separate flags, each switching to its own Annulla while
    // its run is active. Nothing here stops starting one while the other is running.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (downloadInCorso) {
            PulsantePienoFnz(
                testo = "Annulla D",
                colore = Colori.statoerrore,
                modifier = Modifier.weight(1f),
                onClick = { ProvaVelocita.annullafnz() },
            )
        } else {
            PulsantePienoFnz(
                testo = "Avvia D",
                colore = Colori.bottoneprimario,
                modifier = Modifier.weight(1f),
                onClick = { ProvaVelocita.avviafnz(context) },
            )
        }
        if (invioInCorso) {
            PulsantePienoFnz(
                testo = "Annulla U",
                colore = Colori.statoerrore,
                modifier = Modifier.weight(1f),
                onClick = { ProvaVelocitaInvio.annullafnz() },
            )
        } else {
            // ProvaVelocitaInvio.avviafnz ignores a tap while its previous thread is still alive.
            // Its worker reads preset, size and token from storage only when it starts.
            PulsantePienoFnz(
                testo = "Avvia U",
                colore = Colori.bottoneprimario,
                modifier = Modifier.weight(1f),
                onClick = { ProvaVelocitaInvio.avviafnz(context) },
            )
        }
    }

    // Both result blocks get the same unita.
    RisultatiProvaFnz(statoProva.value, unita)
    // Both State values are read here, so this content recomposes whenever either test publishes a
    // new state.
    RisultatiProvaInvioFnz(statoProvaInvio.value, unita)
    NotaVoceFnz(testo = "I numeri D e U sono la velocità della linea (Wi-Fi + Dati insieme, se entrambi attivi). Un trasferimento vero può risultare più lento se è il telefono, leggendo o scrivendo sul disco, a essere il collo di bottiglia.")
}
