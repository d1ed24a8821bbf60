/*
 * Actions for the main screen. The header composable holds a summary and an add bar whose text and
 * error live in caller-owned MutableState, and its add action turns the typed link into either a
 * pending send ticket or a new download. A send ticket is stored in the shared biglietto state
 * before onbiglietto runs. When a file is then picked, filesceltofnz consumes that ticket, queues
 * an upload through GestoreCaricamento and clears the state. The confirm helpers cancel or remove
 * a download by id and then clear the pending request. A separate full-screen block blocks use
 * while a VPN is active and offers a shortcut to the system settings.
 */
package it.dortalin.nasosandownload

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// file scelto per un biglietto di invio : aggiunge il caricamento se il pacchetto non e gia presente
fun filesceltofnz(context: Context, biglietto: MutableState<BigliettoInvio?>, uri: Uri) {
    // With no pending ticket the picked uri is ignored and no notice is shown.
    val invio = biglietto.value
    if (invio != null) {
        // duplicates are matched on the package alone, so the same package with a different token
        // is still rejected.
        if (GestoreCaricamento.esistepacchettofnz(invio.pacchetto)) {
            mostraavvisofnz("Questo biglietto di invio \u00e8 gi\u00e0 nell'elenco.", CategoriaAvviso.avviso)
        } else {
            // The upload is queued with the ticket's package and token together with the picked
            // uri, and the success notice appears only on this branch.
            GestoreCaricamento.aggiungifilefnz(context, invio.pacchetto, invio.token, uri)
            mostraavvisofnz("Caricamento aggiunto.", CategoriaAvviso.informazione)
        }
    }
    // cleared even when nothing was added or the state was already null, so each picked file is
    // handled once and the pending ticket is dropped.
    biglietto.value = null
}

// un link di crea-link diventa un biglietto di invio, gli altri un nuovo download
private fun aggiungifnz(context: Context, onbiglietto: () -> Unit, testo: MutableState<String>, errore: MutableState<String>, biglietto: MutableState<BigliettoInvio?>) {
    // Leading and trailing blanks are removed before extraction and validation, so pasted text
    // with stray spaces still passes.
    var link = testo.value.trim()
    // when the text contains a url only that url is kept; otherwise the trimmed text is validated
    // as typed.
    val estratto = estraiurlfnz(link)
    if (estratto != null) {
        link = estratto
    }
    // On an invalid link the typed text is kept in the field, so the user can correct it.
    if (!urlvalidofnz(link)) {
        errore.value = "Link non valido: serve un indirizzo che inizia con http:// oppure https://"
        return
    }
    // checked before the duplicate test, so a crea-link link never reaches the download list and
    // is never compared against it.
    val invio = pacchettoinviocrealinkfnz(link, Configurazione.dominiocrealinkfnz(context))
    // The input and error are cleared only after the link has validated, so a rejected link never
    // empties the field.
    if (invio != null) {
        errore.value = ""
        testo.value = ""
        // the ticket is set before onbiglietto runs, so the callback can already read it.
        biglietto.value = invio
        onbiglietto()
        return
    }
    // The duplicate test uses the extracted url, so the same address pasted alone or inside longer
    // text counts as one entry.
    if (GestoreDownload.esisteurlfnz(link)) {
        errore.value = "Questo link \u00e8 gi\u00e0 nell'elenco."
        return
    }
    errore.value = ""
    testo.value = ""
    // The download is queued with the checked link, not the text as typed.
    GestoreDownload.aggiungifnz(context, link)
}

@Composable
fun TestataElencoFnz(context: Context, riepilogo: State<Riepilogo>, unita: Int, limitemensilemb: Long, testo: MutableState<String>, errore: MutableState<String>, biglietto: MutableState<BigliettoInvio?>, onbiglietto: () -> Unit, onqr: () -> Unit) {
    // The summary and the add bar are two items of one lazy list, so both scroll together.
    LazyColumn {
        item { RiepilogoFnz(riepilogo.value, unita, limitemensilemb) }
        item {
            BarraAggiungiFnz(
                testo.value,
                errore.value,
                { nuovo ->
                    testo.value = nuovo
                    // editing the text clears any earlier error.
                    errore.value = ""
                },
                {
                    // Clipboard text replaces the whole field rather than being inserted at the
                    // cursor.
                    val appunti = leggiappuntifnz(context)
                    if (appunti == null) {
                        errore.value = "Gli appunti sono vuoti."
                    } else {
                        testo.value = appunti
                        errore.value = ""
                    }
                },
                { aggiungifnz(context, onbiglietto, testo, errore, biglietto) },
                onqr
            )
        }
    }
}

/**
 * The download is cancelled by id first, and then the shared request is cleared so the
 * confirmation is no longer pending.
 */
fun annullaconfermafnz(context: Context, conferma: RichiestaConferma, richiesta: MutableState<RichiestaConferma?>) {
    GestoreDownload.annullafnz(context, conferma.id)
    richiesta.value = null
}

/**
 * confile is passed unchanged to GestoreDownload.rimuovifnz, and the request is cleared afterwards
 * as in the cancel path.
 */
fun rimuoviconfermafnz(context: Context, conferma: RichiestaConferma, richiesta: MutableState<RichiestaConferma?>, confile: Boolean) {
    GestoreDownload.rimuovifnz(context, conferma.id, confile)
    richiesta.value = null
}

@Composable
fun BloccoVpnFnz(context: Context, modifier: Modifier = Modifier) {
    // Content is centred both ways inside whatever size the caller's modifier gives, after a 24dp
    // inner padding.
    Column(modifier = modifier.padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text = "VPN attiva", color = Colori.statoavviso, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        Text(
            text = "Questa app scarica usando Wi-Fi e dati mobili insieme. Con una VPN attiva Android non permette di usare le due reti separate: scaricare da una sola connessione non avrebbe senso. Disattiva la VPN per continuare.",
            color = Colori.testoetichette, fontSize = 15.sp, textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(20.dp))
        // remember(context) keeps the same click handler across recompositions until the context
        // changes.
        PulsantePienoFnz(testo = "Apri impostazioni VPN", colore = Colori.bottoneprimario, modifier = Modifier.fillMaxWidth(), onClick = remember(context) { {
            // se le impostazioni VPN non si aprono ripiega sulle impostazioni generali
            try {
                // FLAG_ACTIVITY_NEW_TASK lets the settings open from a context that is not an
                // activity.
                context.startActivity(Intent(Settings.ACTION_VPN_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e: Exception) {
                // if the general settings fail too the error is swallowed and the tap does
                // nothing.
                try {
                    context.startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (_: Exception) { }
            }
        } })
    }
}
