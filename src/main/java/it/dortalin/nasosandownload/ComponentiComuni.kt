/*
 * Shared UI pieces and the app-wide notice channel. mostraavvisofnz writes a request into the
 * single global state gloavvisoattuale, and AvvisoGlobaleFnz reads that state and shows
 * FinestraAvvisoFnz until OK or back sets it to null. FinestraScelteFnz takes a list of buttons,
 * colours each by role with coloreruolofnz and sorts them with ordineruolofnz, so callers can pass
 * them in any order. The header, the filled button and the canvas-drawn icons hold no state of
 * their own and report taps only through their callbacks. apriurlfnz opens an address in a
 * browser, with a plain view intent as fallback.
 */
package it.dortalin.nasosandownload

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Only one notice at a time. Null means no dialog is shown, and each new request replaces the
 * current one.
 */
val gloavvisoattuale = mutableStateOf<RichiestaAvviso?>(null)

/** Apre una URL scegliendo il browser senza passare dal resolver/app predefinita. */
fun apriurlfnz(c: Context, indirizzo: String) {
    try {
        // The selector restricts the choice to browser apps, so a URL is not handed to whatever
        // other app claims the link; the browser gets the VIEW of the address. NEW_TASK is needed
        // because the context may not be an Activity.
        val intbrowser = Intent(Intent.ACTION_VIEW, Uri.parse(indirizzo))
        intbrowser.setSelector(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER))
        intbrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        c.startActivity(intbrowser)
    } catch (e: Exception) {
        // Fallback when no browser matches the selector or the start throws: a plain ACTION_VIEW.
        // If that fails too, nothing opens and no error reaches the caller.
        try {
            // The fallback drops the browser selector, so any app that handles the uri may receive
            // it.
            val intdiretto = Intent(Intent.ACTION_VIEW, Uri.parse(indirizzo))
            intdiretto.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            c.startActivity(intdiretto)
        } catch (e2: Exception) {
        }
    }
}

/** Icona ingranaggio disegnata: cerchio con foro + 8 denti. */
@Composable
fun IconaIngranaggioFnz(dimensione: Dp, colore: Color) {
    // Modifier.size with a single Dp makes the canvas square, so the shorter-side measure below
    // equals both sides here.
    Canvas(modifier = Modifier.size(dimensione)) {
        // All measures scale with the shorter side, so the gear stays round on a non-square
        // canvas.
        val lato = minOf(size.width, size.height)
        // With a square canvas, raggio is half the side and centro is the exact middle, which the
        // rotation below pivots on.
        val raggio = lato / 2f
        val centro = Offset(raggio, raggio)
        // corpo: anello tracciato attorno al centro
        drawCircle(color = colore, radius = lato * 0.31f, center = centro, style = Stroke(width = lato * 0.22f))
        // denti: 8 rettangolini a 45°
        val lunghezzadente = lato * 0.20f
        // Teeth are 0.20 wide and 0.16 deep, starting at the top edge. At 24dp they reach from
        // 12dp to 8.16dp from the centre, overlapping the ring's outer edge at 7.44 + 2.64 =
        // 10.08dp.
        val spessoredente = lato * 0.16f
        // g runs from 0 to 7, giving rotations of 0°, 45° and so on up to 315°.
        var g = 0
        while (g < 8) {
            val gradi = 45f * g
            // Each tooth is drawn at the top, then rotated about the centre. 8 × 45° covers the
            // full circle.
            withTransform({ rotate(gradi, centro) }) {
                // The rectangle is centred horizontally on centro, and its top sits at centro.y
                // minus raggio, which is the canvas top edge.
                drawRect(
                    color = colore,
                    topLeft = Offset(centro.x - lunghezzadente / 2f, centro.y - raggio),
                    size = androidx.compose.ui.geometry.Size(lunghezzadente, spessoredente)
                )
            }
            g++
        }
    }
}

@Composable
fun FrecciaFnz(aperta: Boolean, colore: Color) {
    // A fixed 12dp square. The chevron spans its full width and the band from 30% to 70% of its
    // height.
    Canvas(modifier = Modifier.size(12.dp)) {
        val p = Path()
        if (aperta) {
            // Open: a chevron pointing up, with its apex at 30% height. Closed: pointing down.
            p.moveTo(0f, size.height * 0.7f)
            p.lineTo(size.width / 2f, size.height * 0.3f)
            p.lineTo(size.width, size.height * 0.7f)
        } else {
            p.moveTo(0f, size.height * 0.3f)
            p.lineTo(size.width / 2f, size.height * 0.7f)
            p.lineTo(size.width, size.height * 0.3f)
        }
        // Drawing as a stroke keeps the path an open V instead of a filled triangle. The 2dp width
        // is converted to pixels for the current density.
        drawPath(p, colore, style = Stroke(width = 2.dp.toPx()))
    }
}

/** Intestazione con logo, apertura sito, impostazioni e punto interrogativo (guida). */
@Composable
fun IntestazioneFnz(onImpostazioni: (() -> Unit)?, onAiuto: () -> Unit) {
    val contesto = LocalContext.current
    // In landscape il nome app passa a sinistra e il logo si abbassa per lasciare
    // spazio all'area centrale.
    val inlandscape = LocalConfiguration.current.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE
    // The name is shown in exactly one place: at the left in landscape, or under the logo in
    // portrait.
    val appnome = nomeappvisualizzatofnz()
    val logopaint = painterResource(R.drawable.logonasosan)
    // Width-to-height ratio from the drawable. When the height is zero, or the painter has no
    // intrinsic size (NaN fails the comparison), 3.87 is used. For example, 44dp high gives about
    // 170dp wide.
    val proporzionelogo = if (logopaint.intrinsicSize.height > 0f) logopaint.intrinsicSize.width / logopaint.intrinsicSize.height else 3.87f
    // Altezza logo: 30dp in landscape, 44dp in portrait.
    val altezzalogo = if (inlandscape) 30.dp else 44.dp
    // The background comes before statusBarsPadding, so the bar colour also fills the area under
    // the status bar. The equal weights on the left box and on the right row keep the logo centred
    // whatever the side slots hold.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Colori.sfondobarratitolo)
            .statusBarsPadding()
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Bilanciere a sinistra (Simmetria per centrare il blocco centrale); in landscape ospita il nome app
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            if (inlandscape) {
                Text(appnome, color = Colori.accentoinfo, fontSize = 14.sp, fontFamily = FontFamily.Monospace, letterSpacing = 1.sp)
            }
        }
        // Centro: logo (apre il sito) e, in portrait, nome app
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(6.dp))
                .clickable { apriurlfnz(contesto, glosito) },
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The height is fixed and aspectRatio derives the width, so the logo keeps its
            // proportions in both orientations.
            Image(
                painter = logopaint,
                contentDescription = null,
                modifier = Modifier.height(altezzalogo).aspectRatio(proporzionelogo)
            )
            if (!inlandscape) {
                Text(appnome, color = Colori.accentoinfo, fontSize = 13.sp, fontFamily = FontFamily.Monospace, letterSpacing = 1.sp)
            }
        }
        // Destra: impostazioni (se consentito) e guida
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Ingranaggio impostazioni (solo se fornito)
            if (onImpostazioni != null) {
                // 44dp touch area around a 24dp icon.
                Box(modifier = Modifier.size(44.dp).clip(CircleShape).clickable(onClick = onImpostazioni), contentAlignment = Alignment.Center) {
                    // The gear is drawn on a canvas by IconaIngranaggioFnz, so no drawable
                    // resource is needed for it.
                    IconaIngranaggioFnz(dimensione = 24.dp, colore = Colori.testoetichette)
                }
            }
            // Punto interrogativo per la guida (più a destra)
            Box(modifier = Modifier.size(44.dp).clip(CircleShape).clickable(onClick = onAiuto), contentAlignment = Alignment.Center) {
                // The help button has the same 44dp circular touch area as the gear and is always
                // present.
                Text("?", color = Colori.accentoinfo, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** Pulsante pieno con testo su una riga. */
@Composable
fun PulsantePienoFnz(testo: String, colore: Color, modifier: Modifier = Modifier, abilitato: Boolean = true, onClick: () -> Unit) {
    // The caller's modifier comes first, so its weight or width applies outside the rounded shape.
    // When abilitato is false the colore is ignored in favour of the neutral colour, and taps are
    // ignored.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (abilitato) colore else Colori.bottoneneutro)
            .clickable(enabled = abilitato, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        // One line only: longer labels are cut, not wrapped.
        Text(testo, color = Colori.testosubottone, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/** Colore del pulsante secondo il suo ruolo semantico. */
fun coloreruolofnz(ruolo: Int): Color {
    // An unknown role gets the same neutral colour as annulla.
    return when (ruolo) {
        RuoloPulsante.annulla -> Colori.bottoneneutro
        RuoloPulsante.distruttivo -> Colori.statoerrore
        RuoloPulsante.secondario -> Colori.accentoinfo
        RuoloPulsante.conferma -> Colori.bottoneprimario
        else -> Colori.bottoneneutro
    }
}

/** Ordine di presentazione: valori più bassi in alto, conferma in basso. */
fun ordineruolofnz(ruolo: Int): Int {
    // Unknown roles get 99, so they sort below the confirm button.
    return when (ruolo) {
        RuoloPulsante.annulla -> 0
        RuoloPulsante.distruttivo -> 1
        RuoloPulsante.secondario -> 2
        RuoloPulsante.conferma -> 3
        else -> 99
    }
}


/** Finestra a scelte generica: pulsanti pieni, ordinati per ruolo, una riga. */
@Composable
fun FinestraScelteFnz(titolo: String, messaggio: String, pulsanti: List<PulsanteFinestra>, onIndietro: () -> Unit, contenuto: (@Composable () -> Unit)? = null) {
    // A tap outside does not close the dialog. Only back (via onIndietro) or a button action can.
    Dialog(onDismissRequest = onIndietro, properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = false)) {
        val forma = RoundedCornerShape(Colori.raggio)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(forma)
                .background(Colori.sfondobarratitolo)
                .border(1.dp, Colori.separatore, forma)
                .padding(16.dp)
        ) {
            Text(titolo, color = Colori.testoetichette, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text(messaggio, color = Colori.testonota, fontSize = 14.sp)
            // Optional custom content is placed between the message and the buttons, with its own
            // spacer.
            if (contenuto != null) {
                Spacer(Modifier.height(8.dp))
                contenuto()
            }
            Spacer(Modifier.height(8.dp))
            // Pulsanti uno per riga, ordinati per ruolo:
            // annulla (in alto), distruttivo, secondario, conferma (in basso).
            val ordinati = pulsanti.sortedBy { ordineruolofnz(it.ruolo) }
            // sortedBy is stable, so buttons with the same role keep the order the caller gave.
            for (p in ordinati) {
                // A button only runs its action. The dialog stays until the caller stops composing
                // it.
                PulsantePienoFnz(testo = p.testo, colore = coloreruolofnz(p.ruolo), modifier = Modifier.fillMaxWidth().padding(top = 8.dp), onClick = p.azione)
            }
        }
    }
}

/**
 * Mappa la categoria avviso sul colore della finestra:
 * Errore, Avviso, altrimenti stato OK.
 */
fun colorecategoriaavvisofnz(categoria: Int): Color {
    return when (categoria) {
        CategoriaAvviso.errore -> Colori.statoerrore
        // Any other value, including unknown categories, gets the OK colour.
        CategoriaAvviso.avviso -> Colori.statoavviso
        else -> Colori.statook
    }
}

/**
 * Punto di chiamata unico per ogni avviso dell'app: imposta la richiesta corrente,
 * mostrata da [AvvisoGlobaleFnz].
 */
fun mostraavvisofnz(messaggio: String, categoria: Int, titolo: String = "") {
    // A second call before the user presses OK overwrites the first message, which is then never
    // shown.
    gloavvisoattuale.value = RichiestaAvviso(titolo, messaggio, categoria)
}

/** Finestra di sola notifica: colore da categoria, bottone OK. */
@Composable
fun FinestraAvvisoFnz(titolo: String, messaggio: String, categoria: Int, onChiudi: () -> Unit) {
    // The category colour is used for both the border and the title, while the message keeps the
    // label colour.
    val coloreavviso = colorecategoriaavvisofnz(categoria)
    Dialog(onDismissRequest = onChiudi, properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = false)) {
        val forma = RoundedCornerShape(Colori.raggio)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(forma)
                .background(Colori.sfondobarratitolo)
                .border(1.dp, coloreavviso, forma)
                .padding(16.dp)
        ) {
            // With an empty title, both the title and its spacer are omitted.
            if (titolo.isNotEmpty()) {
                Text(titolo, color = coloreavviso, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
            }
            Text(messaggio, color = Colori.testoetichette, fontSize = 14.sp)
            Spacer(Modifier.height(8.dp))
            PulsantePienoFnz(testo = "OK", colore = Colori.bottoneprimario, modifier = Modifier.fillMaxWidth(), onClick = onChiudi)
        }
    }
}

/** Host globale degli avvisi: mostra la richiesta corrente, se presente. */
@Composable
fun AvvisoGlobaleFnz() {
    // Reading the state here makes the host recompose whenever a notice is set or cleared.
    val richiesta = gloavvisoattuale.value
    // The ok action sets the global state to null, and the next recomposition then skips the
    // dialog.
    if (richiesta != null) {
        // OK and back both clear the request, which removes the dialog.
        FinestraAvvisoFnz(titolo = richiesta.titolo, messaggio = richiesta.messaggio, categoria = richiesta.categoria, onChiudi = { gloavvisoattuale.value = null })
    }
}

/** Piede con firma software e versione. */
@Composable
fun PiedeFirmaFnz() {
    // The version is read from the context on each composition and placed in the signature line.
    val contesto = LocalContext.current
    val versione = versionefnz(contesto)
    val firma = "Analyst: Luca Esempio | Dev: Claude AI | v$versione | CC BY 4.0 - esempio.example"
    // The background comes before navigationBarsPadding, so the dark fill extends under the
    // navigation bar.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Colori.sfondoscuro)
            .navigationBarsPadding()
    ) {
        // A 1dp separator line marks the top of the footer.
        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(Colori.separatore))
        // Single line at 10sp: on narrow screens the signature is cut rather than wrapped.
        Text(
            text = firma,
            color = Colori.testonota,
            fontSize = 10.sp,
            textAlign = TextAlign.Center,
            maxLines = 1,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 5.dp)
        )
    }
}
