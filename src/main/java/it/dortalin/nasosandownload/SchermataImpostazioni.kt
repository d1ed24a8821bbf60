/*
 * Builds the settings screen and its reusable input pieces. The screen reads each setting once
 * from Configurazione into local state and writes every change straight back through
 * Configurazione, PresetVelocita or LimitiDati. Its collapsible groups share one aperto key, so at
 * most one is open. The small building blocks hold no stored settings; they show the values they
 * are given and report edits through callbacks. The fixed log footer sits below the scrolling
 * column. Counters named versione, together with gloripresa, serve as remember keys that force
 * reads to run again after an action or a resume.
 */
package it.dortalin.nasosandownload

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.draw.clip

// Gruppo a scomparsa: il contenuto si vede quando `aperto` coincide con `id`.
@Composable
fun GruppoFnz(
    titolo: String,
    id: String,
    aperto: String,
    onToggle: (String) -> Unit,
    contenuto: @Composable () -> Unit
) {
    // The caller's toggle sets aperto to "" when the same id is clicked again and to the new id
    // otherwise, so at most one group is open.
    val scoperto = aperto == id
    // When open, the header's bottom corners are square so it joins the body, whose top corners
    // are square.
    val formaTesta = if (scoperto) RoundedCornerShape(10.dp, 10.dp, 0.dp, 0.dp)
    else RoundedCornerShape(10.dp)
    val formaCorpo = RoundedCornerShape(0.dp, 0.dp, 10.dp, 10.dp)
    Column(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        // clip comes before clickable, so the ripple stays inside the rounded shape. padding comes
        // after clickable, so the padded area is tappable too.
        Row(
            Modifier.fillMaxWidth().clip(formaTesta)
                .background(Colori.sfondobarratitolo)
                .border(1.dp, Colori.separatore, formaTesta)
                .clickable { onToggle(id) }.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                titolo.uppercase(), modifier = Modifier.weight(1f),
                color = Colori.testoetichette, fontSize = 13.sp,
                fontWeight = FontWeight.Bold, letterSpacing = 1.sp
            )
            // The arrow receives the same open flag that decides whether the body is shown.
            FrecciaFnz(scoperto, Colori.accentoinfo)
        }
        // The content is composed only while the group is open. Closing it drops every remembered
        // state inside, so reopening builds the children again from their current inputs.
        if (scoperto) {
            Column(
                Modifier.fillMaxWidth().clip(formaCorpo)
                    .background(Colori.sfondocampo)
                    .border(1.dp, Colori.separatore, formaCorpo).padding(12.dp)
            ) { contenuto() }
        }
    }
}

/**
 * A titled section that is always shown, with no frame and no toggle.
 */
@Composable
fun VoceSingolaFnz(titolo: String, contenuto: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(top = 12.dp)) {
        Text(
            titolo.uppercase(), color = Colori.testoetichette, fontSize = 13.sp,
            fontWeight = FontWeight.Bold, letterSpacing = 1.sp
        )
        Spacer(Modifier.height(6.dp))
        contenuto()
    }
}

@Composable
fun EtichettaVoceFnz(testo: String) {
    Text(testo, color = Colori.testoetichette, fontSize = 13.sp,
        modifier = Modifier.padding(top = 8.dp, bottom = 4.dp))
}

@Composable
fun NotaVoceFnz(testo: String) {
    Text(testo, color = Colori.testonota, fontSize = 11.sp,
        modifier = Modifier.padding(top = 4.dp))
}

/**
 * Shows a row of equal-width segments. onScelta receives the tapped index even when it is already
 * selected, so callers store and persist on every tap.
 */
@Composable
fun SceltaFnz(opzioni: List<String>, selezionato: Int, onScelta: (Int) -> Unit) {
    val forma = RoundedCornerShape(8.dp)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // If selezionato matches no index, for example -1 from indexOf, no option is highlighted.
        opzioni.forEachIndexed { indice, etichetta ->
            val attiva = indice == selezionato
            // weight(1f) gives each option the same width whatever the label length.
            Box(
                Modifier.weight(1f).clip(forma)
                    .background(if (attiva) Colori.sfondobarratitolo else Colori.sfondoscuro)
                    .border(1.dp, if (attiva) Colori.accentoinfo else Colori.bordocampo, forma)
                    .clickable { onScelta(indice) }.padding(vertical = 10.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    etichetta,
                    color = if (attiva) Colori.accentoinfo else Colori.testoetichette,
                    fontSize = 12.sp, textAlign = TextAlign.Center
                )
            }
        }
    }
}

// Selettore numerico con pulsanti - e +, limitato tra minimo e massimo.
@Composable
fun PassoFnz(valore: Int, minimo: Int, massimo: Int, onCambio: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Bounds are kept only through the boolean given to each button. onCambio itself does no
        // clamping, so valore must already lie within minimo..massimo.
        PulsantePienoFnz("-", Colori.bottoneneutro, Modifier.width(64.dp), valore > minimo) {
            // With minimo 1 and valore 1, "-" is disabled; with valore 3 it sends 2.
            onCambio(valore - 1)
        }
        Text(
            valore.toString(), modifier = Modifier.width(56.dp),
            color = Colori.testoinput, fontSize = 20.sp,
            fontWeight = FontWeight.Bold, textAlign = TextAlign.Center
        )
        // With massimo 8 and valore 8, "+" is disabled, so onCambio never receives 9.
        PulsantePienoFnz("+", Colori.bottoneprimario, Modifier.width(64.dp), valore < massimo) {
            onCambio(valore + 1)
        }
    }
}

/**
 * Draws a single-line text box with a unit suffix. Every edit goes to onValore as typed. The
 * Decimal keyboard only hints at input, so callers do their own filtering. Focus changes go to
 * onFocus.
 */
@Composable
fun CasellaFnz(
    valore: String,
    unita: String,
    modifier: Modifier,
    onFocus: (Boolean) -> Unit,
    onValore: (String) -> Unit
) {
    val forma = RoundedCornerShape(8.dp)
    // The caller's modifier is extended with onFocusChanged, so size and weight still come from
    // the caller.
    BasicTextField(
        value = valore,
        onValueChange = onValore,
        modifier = modifier.onFocusChanged { onFocus(it.isFocused) },
        textStyle = TextStyle(color = Colori.testoinput, fontSize = 16.sp),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
        cursorBrush = SolidColor(Colori.accentoinfo),
        decorationBox = { campo ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(forma)
                    .background(Colori.sfondoscuro)
                    .border(1.dp, Colori.bordocampo, forma)
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The field takes the spare width, keeping the unit text at the right end.
                Box(Modifier.weight(1f)) { campo() }
                Text(unita, color = Colori.testonota, fontSize = 13.sp)
            }
        }
    )
}

// Due caselle collegate (MB e GB) che mostrano lo stesso valore; `fattore`
// converte dall'una all'altra.
@Composable
fun DoppiaCasellaFnz(
    valorebase: Long,
    fattore: Double,
    massimo: Long,
    onCambio: (Long) -> Unit
) {
    // Both texts are remembered without keys, so they take valorebase only on first composition. A
    // later change of valorebase from outside does not refresh them.
    var testobase by remember { mutableStateOf(valorebase.toString()) }
    // For example, valorebase 2048 with fattore 1024 shows formatnumerounitafnz(2.0).
    var testomostrato by remember {
        mutableStateOf(formatnumerounitafnz(valorebase / fattore))
    }
    // The focus flags let each box tell a user edit from text it receives while not focused.
    var fuocobase by remember { mutableStateOf(false) }
    var fuocomostrato by remember { mutableStateOf(false) }
    // A plain array rather than Compose state, so flipping it never triggers recomposition. While
    // occupato[0] is true, neither box passes its edit on, which stops a programmatic write to one
    // box from echoing back into the other.
    val occupato = remember { BooleanArray(1) }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        CasellaFnz(
            testobase, "MB", Modifier.weight(1f), { fuocobase = it },
            { nuovotesto ->
                val pulito = nuovotesto.filter { cifra -> cifra.isDigit() }.take(7)
                // An empty box gives null: the text is cleared but onCambio is not called, so the
                // stored value keeps its last number.
                val numero = pulito.toLongOrNull()
                // Oltre il massimo si blocca al tetto.
                val vincolato = if (numero != null && numero > massimo) {
                    // With massimo 5000, typing "70000" gives numero 70000, which is above the
                    // cap, so the box shows "5000". take(7) has already limited the input to seven
                    // digits.
                    massimo.toString()
                } else pulito
                // The capped text is written back before the focus check, so the box shows the cap
                // even when the edit is not passed on.
                testobase = vincolato
                // Only edits made while this box has focus are passed on. Text set on it by the
                // other box stays local.
                if (!occupato[0] && fuocobase) {
                    // pulito holds only digits, so only an empty text makes this null.
                    vincolato.toLongOrNull()?.let { valore ->
                        occupato[0] = true
                        // Long divided by Double gives a Double. With fattore 1024, 1536 becomes
                        // 1.5 before formatting.
                        testomostrato = formatnumerounitafnz(valore / fattore)
                        occupato[0] = false
                        // onCambio always receives the base-box number (the MB figure), never the
                        // text of the other box.
                        onCambio(valore)
                    }
                }
            }
        )
        CasellaFnz(
            testomostrato, "GB", Modifier.weight(1f), { fuocomostrato = it },
            { nuovotesto ->
                val pulito = nuovotesto.filter { it.isDigit() || it == ',' || it == '.' }.take(9)
                // The text is kept as typed. A text like "1.2.3" stays visible but parses to null,
                // so nothing is passed on.
                testomostrato = pulito
                // Typing "1,5" with fattore 1024 gives 1.5 × 1024 = 1536. That becomes "1536" in
                // the base box and goes to onCambio.
                if (!occupato[0] && fuocomostrato) {
                    // A comma is read as the decimal point, so "1,5" and "1.5" give the same
                    // value.
                    pulito.replace(',', '.').toDoubleOrNull()?.let { valoregb ->
                        var valore = Math.round(valoregb * fattore)
                        // Oltre il tetto si blocca al massimo e lo si rispecchia
                        // sulla casella mostrata, come fa la casella base.
                        if (valore > massimo) {
                            // With massimo 5000 and fattore 1024, typing "10" gives 10240. That is
                            // capped to 5000, and this box is rewritten with
                            // formatnumerounitafnz(5000 / 1024.0).
                            valore = massimo
                            // Only the capped case rewrites this box's text; otherwise the user's
                            // own text, for example "1,50", is left as typed.
                            testomostrato = formatnumerounitafnz(valore / fattore)
                        }
                        occupato[0] = true
                        // The flag is set around the write to the other box, so that box cannot
                        // feed the value back.
                        testobase = valore.toString()
                        occupato[0] = false
                        // Called last, after both texts hold the final value.
                        onCambio(valore)
                    }
                }
            }
        )
    }
}

// Impostazioni con i gruppi a scomparsa. All'apertura si mostra gruppoiniziale;
// se e' vuoto, "permessi" quando manca un permesso, altrimenti nessun gruppo.
@Composable
fun SchermataImpostazioniFnz(
    gruppoiniziale: String,
    onIndietro: () -> Unit,
    onAiuto: () -> Unit
) {
    val contesto = LocalContext.current
    // Stato dei permessi, ricontrollato a ogni ripresa (gloripresa).
    val ripresa = gloripresa.intValue
    // This is true when the first element of the pair from controllostatofnz is false. It is
    // recomputed after each resume but only affects the starting group chosen below.
    val permessomancante = remember(ripresa) {
        !Permessi.controllostatofnz(contesto).first
    }
    // Saveable and keyless: the starting group is chosen once and kept across recreation. A
    // permission granted later does not close "permessi" by itself.
    var aperto by rememberSaveable {
        // A non-empty gruppoiniziale always wins. "" means no group is open, which is also the
        // value the toggles use for closed.
        mutableStateOf(
            gruppoiniziale.ifEmpty { if (permessomancante) "permessi" else "" }
        )
    }
    // Remembered without keys: settings are read once when the screen enters composition, then
    // kept in step by each handler.
    var sitonasosan by remember { mutableStateOf(Configurazione.sitonasosanfnz(contesto)) }
    var sitotest by remember { mutableStateOf(Configurazione.sitotestfnz(contesto)) }
    var numeroconnessioni by remember { mutableStateOf(Configurazione.connessionifnz(contesto)) }
    var dimensioneblocco by remember { mutableStateOf(Configurazione.dimbloccokbfnz(contesto)) }
    var velocitaunita by remember { mutableStateOf(Configurazione.unitavelocitafnz(contesto)) }
    var dominiocrealink by remember { mutableStateOf(Configurazione.dominiocrealinkfnz(contesto)) }
    // Bumped after a reset so the remembered monthly usage is read again.
    var versione by remember { mutableStateOf(0) }
    // Flag for the reset confirmation dialog drawn at the end.
    var azzeramento by remember { mutableStateOf(false) }

    // One scroll state is shared: the settings column scrolls with it, and puoscorrere reads its
    // position.
    val scrollimpost = rememberScrollState()
    // A 10 dp tolerance in pixels, so the footer treats the last few pixels as already at the
    // bottom.
    val soglia = with(LocalDensity.current) { 10.dp.toPx() }
    // Vero finche' c'e' ancora contenuto sotto da scorrere.
    val puoscorrere by remember {
        // derivedStateOf changes puoscorrere only when the comparison flips, not on every scrolled
        // pixel, so the footer recomposes only at those points. With maxValue 500 and soglia 30,
        // the hint shows while value is below 470.
        derivedStateOf {
            // When everything fits, maxValue is 0 and this is false.
            scrollimpost.value < scrollimpost.maxValue - soglia
        }
    }
    // The outer column stacks the header, the title row, the scrolling settings and the footer.
    // The footer therefore never scrolls away.
    Column(Modifier.fillMaxSize()) {
        IntestazioneFnz(null, onAiuto)
        Row(
            Modifier.fillMaxWidth().padding(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            PulsantePienoFnz("Indietro", Colori.bottoneneutro, onClick = onIndietro)
            Text(
                "IMPOSTAZIONI", modifier = Modifier.padding(start = 12.dp),
                color = Colori.testoetichette, fontSize = 15.sp,
                fontWeight = FontWeight.Bold, letterSpacing = 1.sp
            )
        }
        // weight(1f) gives the scrolling column the leftover height, which bounds it so
        // verticalScroll can work. The horizontal padding comes after the scroll, so it pads the
        // scrolled content.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(scrollimpost)
                .padding(horizontal = 10.dp)
        ) {
            // Rete: quante connessioni parallele per ogni tipo di rete e quanto
            // grandi sono i blocchi in cui si taglia il file.
            GruppoFnz("Rete", "rete", aperto, { aperto = if (aperto == it) "" else it }) {
                NotaVoceFnz("Vengono usate sempre tutte le connessioni disponibili: " +
                    "i blocchi del file sono presi da Wi-Fi e dati insieme, chi è più veloce " +
                    "ne scarica di più. Se ne manca una, si usa l'altra.")

                EtichettaVoceFnz("Connessioni per ogni rete")
                // Each step is kept in local state and written at once under chiaveconnessioni.
                // The bounds come from Configurazione.connessionimin and connessionimax.
                PassoFnz(numeroconnessioni,
                    Configurazione.connessionimin, Configurazione.connessionimax
                ) { valore ->
                    numeroconnessioni = valore
                    Configurazione.scriviintfnz(contesto, Configurazione.chiaveconnessioni, valore)
                }
                NotaVoceFnz("Vale anche per i download gia' in corso.")

                EtichettaVoceFnz("Dimensione dei blocchi")
                // The labels use integer division: 1024 shows "1 MB" and 256 shows "256 KB". A
                // stored size not in the list gives index -1 and highlights nothing until a choice
                // is made.
                SceltaFnz(
                    Configurazione.opzionidimbloccokb.map { kb ->
                        if (kb >= 1024) "${kb / 1024} MB" else "$kb KB"
                    },
                    Configurazione.opzionidimbloccokb.indexOf(dimensioneblocco)
                ) { indice ->
                    dimensioneblocco = Configurazione.opzionidimbloccokb[indice]
                    // This reads the value just assigned, since a write to a MutableState is
                    // visible at once.
                    Configurazione.scriviintfnz(
                        contesto, Configurazione.chiavedimblocco, dimensioneblocco
                    )
                }
                NotaVoceFnz("Vale per i nuovi download. " +
                    "Blocchi piccoli ripartiscono meglio tra le reti.")
            }

            // Indirizzi dei siti usati per misurare la velocita'.
            GruppoFnz("Siti di prova velocità", "sitiprova", aperto,
                { aperto = if (aperto == it) "" else it }) {
                EtichettaVoceFnz("Indirizzo sitoprova.example")
                CampoTestoFnz(sitonasosan, true, KeyboardType.Uri) {
                    // Saved on every keystroke, so a half-typed address is stored as it stands.
                    sitonasosan = it
                    PresetVelocita.scrivisitofnz(contesto, PresetVelocita.dortalin, it)
                }
                EtichettaVoceFnz("Indirizzo Altro")
                CampoTestoFnz(sitotest, true, KeyboardType.Uri) {
                    sitotest = it
                    // This box writes under PresetVelocita.altro, while the box above writes under
                    // its own preset constant.
                    PresetVelocita.scrivisitofnz(contesto, PresetVelocita.altro, it)
                }
                NotaVoceFnz("Cartella che contiene down.php e up.php. " +
                    "Se lasci vuoto sitoprova.example si riusa quello preimpostato.")
            }

            // Massimale sui dati mobili: tetto per singolo download e tetto mensile.
            GruppoFnz("Limiti dati mobili", "limiti", aperto,
                { aperto = if (aperto == it) "" else it }) {
                // Because the group drops its content when closed, reopening "limiti" builds fresh
                // boxes from the stored limits.
                EtichettaVoceFnz("Limite per ogni download (0 = nessun limite)")
                // The stored limit is read again on each composition, but the boxes keep their
                // first value internally.
                DoppiaCasellaFnz(
                    Configurazione.limitedownloadmbfnz(contesto), gloperkb,
                    Configurazione.limitemassimomb
                ) { valore ->
                    Configurazione.scrivilongfnz(
                        contesto, Configurazione.chiavelimitedownloadmb, valore
                    )
                }

                EtichettaVoceFnz("Limite mensile (0 = nessun limite)")
                // Both limits use gloperkb as the factor and limitemassimomb as the cap. The
                // callback only persists the value, since the boxes keep their own text.
                DoppiaCasellaFnz(
                    Configurazione.limitemensilembfnz(contesto), gloperkb,
                    Configurazione.limitemassimomb
                ) { valore ->
                    Configurazione.scrivilongfnz(
                        contesto, Configurazione.chiavelimitemensilemb, valore
                    )
                }
                NotaVoceFnz("Raggiunto un limite i dati mobili non vengono più usati e " +
                    "il download continua solo con il Wi-Fi.")

                EtichettaVoceFnz("Usati questo mese")
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Re-read only after a reset (versione) or a resume (ripresa), not on every
                    // recomposition.
                    val usati = remember(versione, ripresa) { LimitiDati.bytesmesefnz(contesto) }
                    Text(
                        formatdimensionefnz(usati),
                        modifier = Modifier.weight(1f), color = Colori.testoinput, fontSize = 16.sp
                    )
                    // Only opens the confirmation dialog; the counter is reset from there.
                    PulsantePienoFnz(
                        "Azzera", Colori.statoerrore, onClick = { azzeramento = true }
                    )
                }
            }

            // Pacchetti CreaLink: dominio da riconoscere nei link.
            VoceSingolaFnz("Pacchetti CreaLink") {
                EtichettaVoceFnz("Dominio del sito CreaLink")
                // Saved on every keystroke, like the site address boxes.
                CampoTestoFnz(dominiocrealink, true, KeyboardType.Uri) {
                    dominiocrealink = it
                    // The box keeps the text as typed, while the stored domain is trimmed of
                    // surrounding spaces.
                    Configurazione.scrivistringafnz(
                        contesto, Configurazione.chiavedominiocrealink, it.trim()
                    )
                }
                NotaVoceFnz("I link di questo dominio seguiti da un nome di pacchetto " +
                    "vengono scaricati come pacchetti CreaLink (password, GDPR, monouso o " +
                    "scadenza gestiti come sul sito).")
            }

            // Unita' con cui mostrare la velocita'.
            VoceSingolaFnz("Velocità mostrata") {
                // velocitaunita is the index of the chosen label (0 Automatica, 1 KB/s, 2 MB/s)
                // and is stored as is under chiaveunitavelocita.
                SceltaFnz(
                    listOf("Automatica", "Sempre KB/s", "Sempre MB/s"), velocitaunita
                ) { valore ->
                    velocitaunita = valore
                    Configurazione.scriviintfnz(contesto, Configurazione.chiaveunitavelocita, valore)
                }
                NotaVoceFnz("Automatica: parte da KB/s e passa a MB/s oltre 1000 KB/s.")
            }

            // "permessi" is the key chosen on entry when a permission is missing, so this group
            // can start open.
            GruppoFnz("Permessi", "permessi", aperto,
                { aperto = if (aperto == it) "" else it }) { RighePermessiFnz() }
            // Leaves room under the last group above the footer.
            Spacer(Modifier.height(12.dp))
        }
        // Told whether more content lies below, so it can show its hint.
        PiedeLogFnz(puoscorrere)
    }

    // Drawn outside the scrolling column. Cancel, confirm and dismiss all clear azzeramento, which
    // closes the dialog.
    if (azzeramento) {
        FinestraScelteFnz(
            "Azzerare il contatore?",
            "Il conteggio dei dati mobili usati questo mese ripartirà da zero.",
            listOf(
                PulsanteFinestra("Annulla", RuoloPulsante.annulla) { azzeramento = false },
                PulsanteFinestra("Azzera", RuoloPulsante.distruttivo) {
                    // The counter is reset before versione changes, so the re-read triggered by
                    // the bump sees the new total.
                    LimitiDati.azzerafnz(contesto)
                    versione += 1
                    azzeramento = false
                }
            ),
            { azzeramento = false }
        )
    }
}

// Piede fisso delle impostazioni: l'interruttore del registro e cosa farne (condividi, salva,
// elimina). Sta fuori dalla colonna che scorre, quindi e' sempre a portata.
@Composable
fun PiedeLogFnz(puoscorrere: Boolean) {
    val contesto = LocalContext.current
    // Read once from GestoreLog. After that it is kept in step by the switch and by the delete
    // action.
    var attivo by remember { mutableStateOf(GestoreLog.logattivofnz(contesto)) }
    // Bumped after every action here, so the file and folder state below is read again; a resume
    // does the same for a folder permission revoked meanwhile.
    var versione by remember { mutableStateOf(0) }
    val ripresa = gloripresa.intValue
    // The three reads run again only when versione or ripresa changes, not on every recomposition.
    val esiste = remember(versione, ripresa) { GestoreLog.esistefilefnz(contesto) }
    val danneggiato = remember(versione, ripresa) { GestoreLog.danneggiatofnz(contesto) }
    // cartella is a stored folder Uri or null. When it is null, Salva opens the folder picker
    // instead of saving.
    val cartella = remember(versione, ripresa) { GestoreLog.percorsosalvataggiovalidofnz(contesto) }
    // Flag for the delete confirmation dialog at the end.
    var eliminazione by remember { mutableStateOf(false) }

    // Shared by the Salva button and the picker result. It only turns the Boolean from
    // salvainsaffnz into an info or error notice.
    fun salvafnz(destinazione: Uri) {
        if (GestoreLog.salvainsaffnz(contesto, destinazione)) {
            mostraavvisofnz("Registro salvato nella cartella scelta.", CategoriaAvviso.informazione)
        } else {
            mostraavvisofnz("Non è stato possibile salvare il registro nella cartella scelta.",
                CategoriaAvviso.errore)
        }
    }
    // Launched with null, so the picker opens with no starting folder.
    val sceltacartella = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { scelta ->
        // null = scelta annullata: nulla da salvare.
        if (scelta != null) {
            // The grant is made persistable so the folder stays writable after a restart, which is
            // what percorsosalvataggiovalidofnz checks. If the picker gave no persistable grant,
            // the save still uses this one-time grant and the next save asks again.
            try {
                contesto.contentResolver.takePersistableUriPermission(scelta,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                // Runs only if the grant succeeded, since it comes after the call that can throw.
                // Otherwise the folder is not remembered.
                GestoreLog.impostapercorsofnz(contesto, scelta)
            } catch (_: Exception) {
            }
            // The save and the bump happen whether or not the grant was kept. The bump reads
            // cartella again, so the row for changing the folder can appear.
            salvafnz(scelta)
            versione += 1
        }
    }

    // background comes before navigationBarsPadding, so the dark fill also covers the area under
    // the system navigation bar.
    Column(
        Modifier.fillMaxWidth().background(Colori.sfondoscuro).navigationBarsPadding()
    ) {
        // The hint shows only while the settings column can still scroll down.
        if (puoscorrere) {
            Row(
                Modifier.fillMaxWidth().padding(top = 4.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                FrecciaFnz(false, Colori.testonota)
                Text("Altre impostazioni più in basso", color = Colori.testonota, fontSize = 11.sp,
                    modifier = Modifier.padding(start = 6.dp))
            }
        }
        Box(Modifier.fillMaxWidth().padding(top = 4.dp).height(1.dp).background(Colori.separatore))
        Column(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp)) {
            // The whole row is the switch, so its label is part of what a tap (or a screen
            // reader) toggles.
            Row(
                Modifier.fillMaxWidth().toggleable(attivo, role = Role.Switch) { acceso ->
                    if (acceso) GestoreLog.attivafnz(contesto) else GestoreLog.spegnifnz(contesto)
                    // The local flag changes only after GestoreLog has been told.
                    attivo = acceso
                    // Reads esiste and danneggiato again, so the buttons follow the file state
                    // after switching.
                    versione += 1
                },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    if (attivo) "Registro attività: acceso" else "Registro attività: spento",
                    modifier = Modifier.weight(1f), color = Colori.testoetichette, fontSize = 13.sp
                )
                // onCheckedChange is null, so the Switch takes no input of its own; every tap goes
                // through the row's toggleable.
                Switch(
                    attivo, null,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Colori.testosubottone,
                        checkedTrackColor = Colori.bottoneprimario,
                        checkedBorderColor = Colori.bottoneprimario,
                        uncheckedThumbColor = Colori.testoetichette,
                        uncheckedTrackColor = Colori.bottoneneutro,
                        uncheckedBorderColor = Colori.bordocampo
                    )
                )
            }
            // A file switched off is still there to send or save; only Elimina removes it.
            if (esiste) {
                Row(
                    Modifier.fillMaxWidth().padding(top = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Only a false result shows a notice. A successful share shows nothing here.
                    PulsantePienoFnz("Condividi", Colori.bottoneprimario, Modifier.weight(1f)) {
                        if (!GestoreLog.condividifnz(contesto)) {
                            mostraavvisofnz("Non è stato possibile condividere il registro.",
                                CategoriaAvviso.errore)
                        }
                    }
                    PulsantePienoFnz("Salva", Colori.bottoneprimario, Modifier.weight(1f)) {
                        // With a stored folder the save goes straight there; otherwise the picker
                        // asks for one first.
                        if (cartella != null) salvafnz(cartella) else sceltacartella.launch(null)
                    }
                    PulsantePienoFnz("Elimina", Colori.statoerrore, Modifier.weight(1f)) {
                        eliminazione = true
                    }
                }
                // Without this the first folder picked would be the only one ever used.
                if (cartella != null) {
                    Row(
                        Modifier.fillMaxWidth().padding(top = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("Salva usa la cartella già scelta.", modifier = Modifier.weight(1f),
                            color = Colori.testonota, fontSize = 11.sp)
                        PulsantePienoFnz("Cambia cartella", Colori.bottoneneutro) {
                            // Clears the stored folder, so the next Salva opens the picker again.
                            GestoreLog.azzerapercorsofnz(contesto)
                            versione += 1
                        }
                    }
                }
            }
            // Shown whenever danneggiato is true, independent of whether a log file currently
            // exists.
            if (danneggiato) {
                NotaVoceFnz("Il registro era illeggibile: è stato messo da parte e ne è " +
                    "iniziato uno nuovo. Elimina cancella anche la copia messa da parte.")
            }
        }
    }

    if (eliminazione) {
        FinestraScelteFnz(
            "Eliminare il registro?",
            "Il file del registro viene cancellato e il registro si spegne.",
            listOf(
                PulsanteFinestra("Annulla", RuoloPulsante.annulla) { eliminazione = false },
                PulsanteFinestra("Elimina", RuoloPulsante.distruttivo) {
                    // The dialog text says the file is deleted and the log switched off. attivo is
                    // set to false to match, and the versione bump reads the file state again, so
                    // the buttons follow whatever disattivafnz leaves.
                    GestoreLog.disattivafnz(contesto)
                    attivo = false
                    versione += 1
                    eliminazione = false
                }
            ),
            { eliminazione = false }
        )
    }
}
