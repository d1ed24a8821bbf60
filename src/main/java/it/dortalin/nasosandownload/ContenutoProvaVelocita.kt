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

// Members declared elsewhere in this file and used here:
// fun CampoTestoFnz(valore: String, abilitato: Boolean, tipotastiera: KeyboardType (default), mascherato: Boolean (default), onValore: (String) -> Unit)  (16.3)
// fun RisultatiProvaFnz(prova: StatoProva, indice: Int)
// fun RisultatiProvaInvioFnz(invio: StatoProvaInvio, indice: Int)
// private fun tokenValue(state: MutableState<String>): String
// private fun destinazioneScelta(downloadInCorso: Boolean, context: Context, destinazione: MutableState<Int>, indice: Int)
// private fun sitoTestScelto(context: Context, test: PresetTest, sito: MutableState<String>, valore: String)
// private fun tokenScelto(context: Context, token: MutableState<String>, valore: String)
// private fun dimensioneScelta(downloadInCorso: Boolean, context: Context, dimensione: MutableState<Int>, indice: Int)
// private fun statoProvaValue(state: State<StatoProva>): StatoProva
// private fun statoProvaInvioValue(state: State<StatoProvaInvio>): StatoProvaInvio

// Accessori dello stato del riquadro della prova di velocità.
private fun dimensioneValue(state: MutableState<Int>): Int = state.value

private fun impostaDimensione(state: MutableState<Int>, valore: Int) {
    state.value = valore
}

private fun destinazioneValue(state: MutableState<Int>): Int = state.value

private fun impostaDestinazione(state: MutableState<Int>, valore: Int) {
    state.value = valore
}

private fun guidaValue(state: MutableState<Boolean>): Boolean = state.value

private fun impostaGuida(state: MutableState<Boolean>, valore: Boolean) {
    state.value = valore
}

private fun sitoValue(state: MutableState<String>): String = state.value

private fun altroTestoValue(state: MutableState<String>): String = state.value

private fun tokenValue(state: MutableState<String>): String = state.value

private fun statoProvaValue(state: State<StatoProva>): StatoProva = state.value

private fun statoProvaInvioValue(state: State<StatoProvaInvio>): StatoProvaInvio = state.value

// Preset and size change only while no download test runs: ProvaVelocita reads them at start,
// and the choice is saved at once so the next run (D or U) uses it.
private fun destinazioneScelta(downloadInCorso: Boolean, context: Context, destinazione: MutableState<Int>, indice: Int) {
    if (downloadInCorso) return
    impostaDestinazione(destinazione, indice)
    Configurazione.scriviintfnz(context, Configurazione.chiavepresettest, indice)
}

private fun dimensioneScelta(downloadInCorso: Boolean, context: Context, dimensione: MutableState<Int>, indice: Int) {
    if (downloadInCorso) return
    impostaDimensione(dimensione, indice)
    // The index is saved as the size in MB, the form Configurazione.tagliatestmbfnz reads.
    Configurazione.scrivilongfnz(context, Configurazione.chiavetagliatestmb, glotagliatestopzionimb[indice])
}

// The site is saved under the key of the preset shown, so each preset keeps its own address.
private fun sitoTestScelto(context: Context, test: PresetTest, sito: MutableState<String>, valore: String) {
    sito.value = valore
    PresetVelocita.scrivisitofnz(context, test, valore)
}

private fun tokenScelto(context: Context, token: MutableState<String>, valore: String) {
    token.value = valore
    Configurazione.scrivistringafnz(context, Configurazione.chiavetokentest, valore)
}

// Contenuto del riquadro: destinazione, sito, token, dimensione, pulsanti D/U e risultati.
@Composable
internal fun ContenutoProvaVelocita(
    downloadInCorso: Boolean,
    destinazione: MutableState<Int>,
    context: Context,
    sito: MutableState<String>,
    test: PresetTest,
    token: MutableState<String>,
    indice: Int,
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
        destinazioneValue(destinazione),
        { destinazioneScelta(downloadInCorso, context, destinazione, it) },
    )
    NotaVoceFnz(testo = "Hosting condiviso: la banda del server può limitare il trasferimento; il multi-rete potrebbe non aiutare in questo caso.")
    Spacer(Modifier.height(8.dp))

    EtichettaVoceFnz(testo = "Sito test")
    // The site and token fields are locked by downloadInCorso only, so they stay editable while
    // just the upload runs.
    CampoTestoFnz(
        valore = sitoValue(sito),
        abilitato = !downloadInCorso,
        onValore = { sitoTestScelto(context, test, sito, it) },
    )

    EtichettaVoceFnz(testo = "Token")
    CampoTestoFnz(
        valore = tokenValue(token),
        abilitato = !downloadInCorso,
        tipotastiera = KeyboardType.Text,
        onValore = { tokenScelto(context, token, it) },
    )
    Spacer(Modifier.height(8.dp))

    // The setup guide button appears only for the custom preset; it only sets mostraGuida to true,
    // and showing or closing the guide is handled elsewhere.
    if (test == PresetVelocita.altro) {
        PulsantePienoFnz(
            testo = "Come configurare il tuo sito",
            colore = Colori.bottoneneutro,
            modifier = Modifier.fillMaxWidth(),
            onClick = { impostaGuida(mostraGuida, true) },
        )
        Spacer(Modifier.height(10.dp))
    }

    EtichettaVoceFnz(testo = "Dimensione della prova")
    // The selected size is an index into this list, so 0 is 500 MB, 1 is 1 GB and 2 is 2 GB.
    // Reordering or adding labels changes which size a stored index means.
    SceltaFnz(
        listOf("500 MB", "1 GB", "2 GB"),
        dimensioneValue(dimensione),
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
            PulsantePienoFnz(
                testo = "Avvia U",
                colore = Colori.bottoneprimario,
                modifier = Modifier.weight(1f),
                onClick = { ProvaVelocitaInvio.avviafnz(context) },
            )
        }
    }

    // Both result blocks get the same indice.
    RisultatiProvaFnz(statoProvaValue(statoProva), indice)
    RisultatiProvaInvioFnz(statoProvaInvioValue(statoProvaInvio), indice)
    NotaVoceFnz(testo = "I numeri D e U sono la velocità della linea (Wi-Fi + Dati insieme, se entrambi attivi). Un trasferimento vero può risultare più lento se è il telefono, leggendo o scrivendo sul disco, a essere il collo di bottiglia.")
}
