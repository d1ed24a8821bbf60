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

fun apriilfilefnz(c: Context, uri: String, mime: String) {
    try {
        val action = Intent(Intent.ACTION_VIEW)
        action.setDataAndType(Uri.parse(uri), mime)
        // NEW_TASK is required when c is not an Activity. The read grant lets the viewer open a
        // content URI it has no permission for on its own.
        action.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        c.startActivity(action)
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
        StatoDownload.pausa -> Colori.warning
        else -> Colori.accentoinfo
    }

@Composable
fun SchermataPrincipaleFnz(onImpostazioni: () -> Unit, onAiuto: () -> Unit, onPermessi: () -> Unit) {
    val context = LocalContext.current
    val elenco by GestoreDownload.elenco.collectAsState()
    val riepilogo by GestoreDownload.riepilogo.collectAsState()
    // Only the pasted URL survives configuration changes. The picked file, its name and any open
    // confirmation start over.
    var urlDaIncollare by rememberSaveable { mutableStateOf("") }
    var nomeScelto by remember { mutableStateOf("") }
    var conferma by remember { mutableStateOf<RichiestaConferma?>(null) }
    var uriScelto by remember { mutableStateOf<Uri?>(null) }
    // Permissions and VPN state are checked again whenever gloresume changes
    val resume = gloresume.intValue
    // The first element of the permission check is the overall result. It is recomputed only when
    // resume changes, not on every recomposition.
    val permessiOk = remember(resume) { Permessi.controllostatofnz(context).first }
    // Speed unit and monthly limit are not remembered, so they are read again on every
    // recomposition.
    val velocitafnzAttiva = Configurazione.unitavelocitafnz(context)
    val limiteMensileMB = Configurazione.limitemensilembfnz(context)
    val tellineattiva = remember(resume) { GestoreReti.vpnattivafnz(context) }
    // The display name is resolved as soon as a file is picked, so the add panel can show it
    // before starting.
    val scegliFnz = rememberSelezionaFileFnz { u -> uriScelto = u; nomeScelto = NomiFile.letonomefnz(context, u) }
    val onScegliFnzFnz = rememberScansionaQrFnz { d ->
        GestoreCaricamento.aggiungipontefnz(context, d.indirizzo, d.porta, d.tokenponte)
        mostraavvisofnz("Caricamento aggiunto.", CategoriaAvviso.informazione)
    }
    Column(modifier = Modifier.fillMaxSize().imePadding()) {
        IntestazioneFnz(onImpostazioni = onImpostazioni, onAiuto = onAiuto)
        if (tellineattiva) {
            // While a VPN is on, the list and the permission warning are not shown at all.
            // weight(1f) keeps the footer at the bottom.
            BloccoVpnFnz(context, Modifier.weight(1f).fillMaxWidth())
        } else {
            if (!permessiOk) AvvisoPermessiFnz(onPermessi)
            LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // These fixed keys share one key space with download ids. A download id equal to
                // one of them would be a duplicate key, which LazyColumn rejects.
                item(key = "provavelocita") { RiquadroProvaVelocitaFnz(context, velocitafnzAttiva) }
                item(key = "riepilogo") { RiquadroRiepilogoFnz(riepilogo, velocitafnzAttiva, limiteMensileMB) }
                // A non-blank URL wins over a picked file. If both are set, only the URL starts
                // and the file stays selected. Each field is copied and cleared before the add
                // call, so a second tap cannot enqueue it twice.
                item(key = "aggiungi") { RiquadroAggiungiFnz(onScegliFnzFnz = { scegliFnz() }, onScegliFnzAltreFnz = { ContrattoFile.apriscelta(context) }, onScansionaFnz = { onScegliFnzFnz() }, urlDaIncollare = urlDaIncollare, onUrlCambiata = { urlDaIncollare = it }, nomeScelto = nomeScelto, onTogliFnz = { uriScelto = null; nomeScelto = "" }, onAvviaFnz = { if (urlDaIncollare.isNotBlank()) { promuoviSeNecessario(context); val url = urlDaIncollare; urlDaIncollare = ""; GestoreCaricamento.aggiungidaindirizzofnz(context, url) } else { val u = uriScelto; if (u != null) { promuoviSeNecessario(context); uriScelto = null; val n = nomeScelto; nomeScelto = ""; GestoreCaricamento.aggiungidauirifnz(context, u, n) } } }) }
                if (elenco.isEmpty()) item(key = "vuoto") { RiquadroVuotoFnz() }
                // Rows are keyed by id, so per-row state follows a download when the list
                // reorders. Ids must be unique.
                items(elenco, key = { it.id }) { download -> RigaDownload(
                    d = download,
                    velocitafnz = velocitafnzAttiva,
                    onPlayPause = { when (download.stato) {
                        // Only a running download is paused. Every other state, including error
                        // and completed, goes to resume.
                        StatoDownload.incorso -> GestoreCaricamento.pausafnz(context, download.id)
                        else -> {
                            promuoviSeNecessario(context)
                            GestoreCaricamento.riprendifnz(context, download.id)
                        }
                    } },
                    onStop = { if (download.completato) GestoreDownload.tolectella(context) else conferma = RichiestaConferma(download.id, download.nome, 0) },
                    onCancella = { conferma = RichiestaConferma(download.id, download.nome, 1) },
                    onApri = { if (download.completato) apriilfilefnz(context, download.uri, download.tipomime) },
                    adinternofnz = velocitafnzAttiva == UnitaVelocitafnz.adinterno
                ) }
            }
        }
        // The footer is outside the if, so it shows in both the VPN block and the normal list.
        PiedeFirmaFnz()
    }
    // tipo 0 means cancel and delete the partial file. Any other value means remove from the list.
    // Every button and dismiss clears conferma, which closes the dialog.
    conferma?.let { c ->
        if (c.tipo == 0) {
            FinestraScelteFnz(titolo = "Annullare il download?", testo = "Il file parziale verrà eliminato:\n" + c.nome, opzioni = listOf(PulsanteFinestra("No, continua", RuoloPulsante.annulla) { conferma = null }, PulsanteFinestra("Annulla e elimina", RuoloPulsante.distruttivo) { GestoreCaricamento.eliminadownloadassolutofnz(context, c.idownload); conferma = null }), onChiudi = { conferma = null })
        } else {
            // The two destructive choices differ only in whether the file on disk is deleted as
            // well.
            FinestraScelteFnz(titolo = "Togliere dalla lista?", testo = c.nome, opzioni = listOf(PulsanteFinestra("Annulla", RuoloPulsante.annulla) { conferma = null }, PulsanteFinestra("Elimina anche il file", RuoloPulsante.distruttivo) { GestoreCaricamento.eliminadalistafnz(context, c.idownload, CancellaInternaFnz.cancellafile); conferma = null }, PulsanteFinestra("Solo dalla lista", RuoloPulsante.secondario) { GestoreCaricamento.eliminadalistafnz(context, c.idownload, CancellaInternaFnz.togli); conferma = null }), onChiudi = { conferma = null })
        }
    }
}

@Composable
fun BloccoVpnFnz(context: Context, modifier: Modifier = Modifier) {
    Column(modifier = modifier.fillMaxSize().padding(horizontal = 24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        val gradienteLogo = Brush.linearGradient(colors = listOf(Colori.accentoprincipale, Colori.accentoprincipale2, Colori.accentosecondario))
        val forma = androidx.compose.foundation.shape.RoundedCornerShape(20.dp)
        Box(modifier = Modifier.size(88.dp).background(gradienteLogo, forma), contentAlignment = Alignment.Center) { Icon(painter = painterResource(R.drawable.ic_mascotte), contentDescription = null, tint = Colori.testoinverso, modifier = Modifier.size(50.dp)) }
        Spacer(modifier = Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) { Box(modifier = Modifier.size(9.dp).clip(androidx.compose.foundation.shape.RoundedCornerShape(50)).background(Colori.statoerrore)); Spacer(modifier = Modifier.width(7.dp)); Text(text = "VPN ATTIVA", fontSize = 11.sp, letterSpacing = 0.10.sp, fontWeight = FontWeight.Bold, color = Colori.testogrande) }
        Spacer(modifier = Modifier.height(6.dp))
        Text(text = "Download in pausa.", fontSize = 14.sp, color = Colori.testostandard)
        Spacer(modifier = Modifier.height(8.dp))
        Text(text = "La VPN, mettendo dietro un ponte la connessione, toglie l'accesso a Internet alle app (come questa, per lavorare da dentro l'aula del tuo Ente) e l'app è costretta a mettere in pausa i download. Disattiva la VPN per riprendere i download", fontSize = 15.sp, color = Colori.testogrande, textAlign = TextAlign.Center, lineHeight = 21.sp)
        Spacer(modifier = Modifier.height(20.dp))
        // This opens the system VPN settings screen, where the user can turn the VPN off.
        Surface(color = Colori.sfondoinput, shape = androidx.compose.foundation.shape.RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth(), onClick = { context.startActivity(Intent(Settings.ACTION_VPN_SETTINGS)) }) { Row(modifier = Modifier.padding(horizontal = 14.dp, vertical = 13.dp), verticalAlignment = Alignment.CenterVertically) { Box(modifier = Modifier.size(34.dp).clip(androidx.compose.foundation.shape.RoundedCornerShape(10.dp)).background(Colori.accentoinfo), contentAlignment = Alignment.Center) { Icon(painter = painterResource(R.drawable.ic_lucchetto), contentDescription = null, tint = Colori.testoinverso, modifier = Modifier.size(19.dp)) }; Spacer(modifier = Modifier.width(12.dp)); Column(modifier = Modifier.weight(1f)) { Text(text = "IMPOSTAZIONI VPN", fontSize = 11.sp, letterSpacing = 0.08.sp, fontWeight = FontWeight.Bold, color = Colori.testografico); Spacer(modifier = Modifier.height(2.dp)); Text(text = "Disattiva la VPN", fontSize = 14.sp, fontWeight = FontWeight.Bold, color = Colori.testogrande) }; Icon(painter = painterResource(R.drawable.ic_apri_esterno), contentDescription = null, tint = Colori.testografico, modifier = Modifier.size(18.dp)) } }
        Spacer(modifier = Modifier.height(10.dp))
        Text(text = "NoPan funziona solo con Internet diretto: con la VPN opera la sua, e i download restano fermi finché non sei fuori.", fontSize = 12.sp, color = Colori.testocentrato, textAlign = TextAlign.Center, lineHeight = 17.sp)
    }
}

@Composable
fun RiquadroProvaVelocitaFnz(context: Context, velocitacorrente: Int) {
    // The result block appears only after a speed test has produced a result. The slider shows the
    // suggested value, not the saved one. Dragging saves the truncated integer, so 3.7 is stored
    // as 3. The range starts at 1.
    Surface(color = Colori.sfondoriquadro, shape = androidx.compose.foundation.shape.RoundedCornerShape(16.dp), modifier = Modifier.fillMaxWidth()) { Column(modifier = Modifier.padding(14.dp)) { Text(modifier = Modifier.fillMaxWidth(), text = "CONTROLLO RISORSE", fontSize = 11.sp, letterSpacing = 0.10.sp, fontWeight = FontWeight.Bold, color = Colori.testografico); Spacer(modifier = Modifier.height(8.dp)); Row(verticalAlignment = Alignment.CenterVertically) { Text(text = "Prova la velocità per vedere il valore giusto (in un momento NON di carico del " + Loghi.Ente + ") e poterci regolare i MB al secondo.", fontSize = 13.sp, lineHeight = 18.sp, color = Colori.testoacapo, modifier = Modifier.weight(1f)); BottoneFnz(testo = "Prova la velocità", ruolo = RuoloPulsante.conferma, onClick = { TestVelocitaFnz.prova(context) }) }; TestVelocitaFnz.latestoFnz.value?.let { latesto -> Spacer(modifier = Modifier.height(11.dp)); Text(text = latesto.riassuntofnz(velocitacorrente), fontSize = 14.sp, lineHeight = 20.sp, fontWeight = FontWeight.Bold, color = Colori.testogrande); Spacer(modifier = Modifier.height(8.dp)); Slider(value = latesto.valfnzSuggerito(velocitacorrente).toFloat(), onValueChange = { Configurazione.impostalimitevelocitafnz(context, it.toInt()) }, valueRange = 1f..latesto.massimoFnz(velocitacorrente).toFloat()); Spacer(modifier = Modifier.height(2.dp)); Text(text = latesto.racconto(), fontSize = 12.sp, lineHeight = 17.sp, color = Colori.testostandard) } } }
}
