/*
 * Builds the main screen. A header comes first, then either a VPN block or the permission warning,
 * the add bar and one scrolling list, and always a footer at the bottom. The list holds the speed
 * test box, the downloads and the uploads. Downloads and uploads come from the StateFlows of
 * GestoreDownload and GestoreCaricamento, so every engine update recomposes the list. The
 * permission and VPN checks are instead cached until gloripresa changes. Uploads are converted to
 * VistaDownload so they reuse the download card. Row buttons only fill conferma, and the dialog at
 * the end reads it and carries out the cancel or removal. Small helpers open a finished file and
 * map states to labels and colours.
 */
package it.dortalin.nasosandownload

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Opens a finished file in whatever app handles its MIME type. Any failure, including no app for
 * that type, only shows an error notice that points to the Download folder.
 */
fun apriilfilefnz(c: Context, uri: String, mime: String) {
    try {
        val intento = Intent(Intent.ACTION_VIEW)
        // Data and type are set in one call because setData alone clears the type and setType
        // alone clears the data.
        intento.setDataAndType(Uri.parse(uri), mime)
        // NEW_TASK is required when c is not an Activity. The read grant lets the viewer open a
        // content URI it has no permission for on its own.
        intento.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        c.startActivity(intento)
    } catch (e: Exception) {
        mostraavvisofnz("Nessuna app può aprire questo file. Lo trovi nella cartella Download.", CategoriaAvviso.errore)
    }
}

/**
 * Any state not listed gives an empty label, not an exception.
 */
fun etichettastatofnz(stato: Int): String =
    when (stato) {
        StatoDownload.coda -> "In coda"
        StatoDownload.sonda -> "Controllo del file"
        StatoDownload.incorso -> "In corso"
        StatoDownload.pausa -> "In pausa"
        StatoDownload.completato -> "Completato"
        StatoDownload.errore -> "Errore"
        else -> ""
    }

/**
 * Queued, probing and running downloads all share the info colour. Only completed, error and
 * paused get their own.
 */
fun colorestatofnz(stato: Int): Color =
    when (stato) {
        StatoDownload.completato -> Colori.statook
        StatoDownload.errore -> Colori.statoerrore
        StatoDownload.pausa -> Colori.statoavviso
        else -> Colori.accentoinfo
    }

/**
 * The three callbacks only navigate away; onPermessi is handed to the permission warning bar.
 */
@Composable
fun SchermataPrincipaleFnz(onImpostazioni: () -> Unit, onAiuto: () -> Unit, onPermessi: () -> Unit) {
    val context = LocalContext.current
    // A plain list read once, so the LazyColumn count and keys match the list righe was built on.
    val elenco = GestoreDownload.elenco.collectAsState().value
    val caricamenti by GestoreCaricamento.elenco.collectAsState()
    // riepilogo is passed on as a State, not as its value, so it is read inside TestataElencoFnz
    // rather than here.
    val riepilogo = GestoreDownload.riepilogo.collectAsState()
    // Only the pasted URL survives configuration changes. The pending ticket, the error line and
    // any open confirmation start over.
    val testolink = rememberSaveable { mutableStateOf("") }
    val errore = remember { mutableStateOf("") }
    val conferma = remember { mutableStateOf<RichiestaConferma?>(null) }
    val biglietto = remember { mutableStateOf<BigliettoInvio?>(null) }
    // Permissions and VPN state are checked again whenever gloripresa changes
    val ripresa = gloripresa.intValue
    // The first element of the permission check is the overall result. It is recomputed only when
    // ripresa changes, not on every recomposition.
    val permessiOk = remember(ripresa) { Permessi.controllostatofnz(context).first }
    // Speed unit and monthly limit are not remembered, so they are read again on every
    // recomposition.
    val unitavelocita = Configurazione.unitavelocitafnz(context)
    val limiteMensileMB = Configurazione.limitemensilembfnz(context)
    // Because of the ripresa key, turning a VPN on or off is reflected here only after gloripresa
    // changes.
    val vpnattiva = remember(ripresa) { GestoreReti.vpnattivafnz(context) }
    // A crea-link upload ticket waits in biglietto until a file is picked for it.
    val sceglifile = rememberSelezionaFileFnz { u -> filesceltofnz(context, biglietto, u) }
    // A scanned QR becomes an upload from a PC bridge: its address, port and bridge token go to
    // GestoreCaricamento, and a notice confirms the addition.
    val scansionaqr = rememberScansionaQrFnz { d ->
        GestoreCaricamento.aggiungipontefnz(context, d.indirizzo, d.porta, d.tokenponte)
        mostraavvisofnz("Caricamento aggiunto.", CategoriaAvviso.informazione)
    }
    // righe is built outside the LazyColumn and gives each item's content from the item scope and
    // an index into elenco. It also receives conferma so its buttons can open the dialog below.
    val righe = RigaDownloadFnz(elenco, unitavelocita, context, conferma)
    Column(modifier = Modifier.fillMaxSize().imePadding()) {
        IntestazioneFnz(onImpostazioni = onImpostazioni, onAiuto = onAiuto)
        if (vpnattiva) {
            // While a VPN is on, the list and the permission warning are not shown at all.
            // weight(1f) keeps the footer at the bottom.
            BloccoVpnFnz(context, Modifier.weight(1f).fillMaxWidth())
        } else {
            // The warning bar appears only when the overall permission result is false; tapping it
            // calls onPermessi.
            if (!permessiOk) AvvisoPermessiFnz(onPermessi)
            // Summary and add bar sit above the list: one lazy list may not scroll inside another.
            Box(Modifier.padding(horizontal = 10.dp)) {
                TestataElencoFnz(context, riepilogo, unitavelocita, limiteMensileMB, testolink, errore, biglietto, sceglifile, scansionaqr)
            }
            // weight(1f) makes the list take all the height left between the top block and the
            // footer, which is what makes it scroll instead of growing.
            LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // These fixed keys share one key space with download ids. A download id equal to
                // one of them would be a duplicate key, which LazyColumn rejects.
                item(key = "provavelocita") { RiquadroProvaVelocitaFnz(context, unitavelocita) }
                // The speed test box is always the first item. The empty message appears only when
                // there are no downloads and no uploads.
                if (elenco.isEmpty() && caricamenti.isEmpty()) item(key = "vuoto") { RiquadroVuotoFnz() }
                // Rows are keyed by id, so per-row state follows a download when the list
                // reorders. Ids must be unique.
                items(elenco.size, key = { elenco[it].id }) { i -> righe(this, i) }
                // Upload ids get a prefix so they never clash with download ids.
                items(caricamenti, key = { "caricamento" + it.id }) { u ->
                    CartaDownloadFnz(vistacaricamentofnz(u), unitavelocita,
                        { GestoreCaricamento.pausafnz(context, u.id) }, { GestoreCaricamento.avviafnz(context, u.id) },
                        { GestoreCaricamento.annullafnz(context, u.id) }, { GestoreCaricamento.rimuovifnz(context, u.id) }, null)
                }
            }
        }
        // The footer is outside the if, so it shows in both the VPN block and the normal list.
        PiedeFirmaFnz()
    }
    // tipo 0 means cancel and delete the partial file. Any other value means remove from the list.
    // Every button and dismiss clears conferma, which closes the dialog.
    conferma.value?.let { c ->
        if (c.tipo == 0) {
            // "No, continua" and back only close the dialog and leave the download untouched.
            FinestraScelteFnz(titolo = "Annullare il download?", messaggio = "Il file parziale verrà eliminato:\n" + c.nome, pulsanti = listOf(PulsanteFinestra("No, continua", RuoloPulsante.annulla) { conferma.value = null }, PulsanteFinestra("Annulla e elimina", RuoloPulsante.distruttivo) { annullaconfermafnz(context, c, conferma) }), onIndietro = { conferma.value = null })
        } else {
            // The two destructive choices differ only in whether the file on disk is deleted as
            // well.
            FinestraScelteFnz(titolo = "Togliere dalla lista?", messaggio = c.nome, pulsanti = listOf(PulsanteFinestra("Annulla", RuoloPulsante.annulla) { conferma.value = null }, PulsanteFinestra("Elimina anche il file", RuoloPulsante.distruttivo) { rimuoviconfermafnz(context, c, conferma, true) }, PulsanteFinestra("Solo dalla lista", RuoloPulsante.secondario) { rimuoviconfermafnz(context, c, conferma, false) }), onIndietro = { conferma.value = null })
        }
    }
}

// Un caricamento mostrato con la carta dei download: stessi campi, stati tradotti uno a uno.
private fun vistacaricamentofnz(u: VistaCaricamento): VistaDownload {
    // Each upload state with a download counterpart maps to it; any other value shows as queued
    // (coda).
    val stato = when (u.stato) {
        StatoCaricamento.incorso -> StatoDownload.incorso
        StatoCaricamento.pausa -> StatoDownload.pausa
        StatoCaricamento.completato -> StatoDownload.completato
        StatoCaricamento.errore -> StatoDownload.errore
        else -> StatoDownload.coda
    }
    // The last four arguments are constants, the same for every upload. inviati stands in the
    // place of the transferred bytes against totale.
    return VistaDownload(u.id, u.nomefile, stato, u.totale, u.inviati, u.vtotale, u.vwifi, u.vdati, u.bytewifi, u.bytedati, u.messaggio, false, true, "", "")
}

@Composable
fun RiquadroVuotoFnz() {
    // The hint refers to the add bar in TestataElencoFnz, which sits above the list.
    Text("Nessun download: incolla un link qui sopra e premi Aggiungi.", color = Colori.testonota, fontSize = 13.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(16.dp))
}
