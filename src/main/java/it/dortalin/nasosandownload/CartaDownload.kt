/*
 * Draws one download or upload as a card from a VistaDownload snapshot and never changes that
 * snapshot: every action goes back to the caller through the callbacks. The state decides three
 * things together: the bar colour, whether the speed row appears and which buttons are offered.
 * Progress is worked out once and then used for both the bar width and the percentage text, so the
 * two always agree. Byte counts go through formatdimensionefnz and speeds through
 * formatvelocitafnz with the caller's unita, and the message line falls back to the data-limit
 * notice when the snapshot carries no message of its own.
 */
package it.dortalin.nasosandownload

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Card for one download: name and status, progress bar, size and speed figures,
// bytes received per network and the action buttons for its current state.
@Composable
fun CartaDownloadFnz(
    v: VistaDownload,
    unita: Int,
    onPausa: () -> Unit,
    onRiprendi: () -> Unit,
    onAnnulla: () -> Unit,
    onRimuovi: () -> Unit,
    // Null for an upload: there is no local file to open.
    onApri: (() -> Unit)?,
) {
    // One shape is shared by clip and border, so the background and the outline corners match.
    val forma = RoundedCornerShape(Colori.raggio)
    // Completed forces a full bar even when the size is unknown. A total of 0 or less means
    // unknown size, so the bar stays empty. coerceIn clamps downloaded bytes beyond the total to
    // 1, which fillMaxWidth needs in 0..1. For example, 750 of 1000 bytes gives 0.75.
    val progresso = if (v.stato == StatoDownload.completato) 1f
        else if (v.totale > 0) (v.scaricati.toFloat() / v.totale).coerceIn(0f, 1f)
        else 0f
    // Queued, probing, running and paused downloads all share the info color; only the final
    // states change it.
    val coloreBarra = when (v.stato) {
        StatoDownload.completato -> Colori.statook
        StatoDownload.errore     -> Colori.statoerrore
        else                     -> Colori.accentoinfo
    }
    // Queued downloads are not active, so they get no speed row even though they share the
    // Pausa/Annulla buttons.
    val attivo = v.stato == StatoDownload.sonda || v.stato == StatoDownload.incorso

    // Avviso sul limite dati: se non c'e' un messaggio proprio (es. un errore),
    // il limite e' stato raggiunto e il download e' in corso, lo mostro al posto suo.
    val messaggioEffettivo = if (v.messaggio.isEmpty() && v.limiteraggiunto
        && v.stato == StatoDownload.incorso)
        "Limite dati mobili raggiunto: continuo solo con il Wi-Fi." else v.messaggio

    // Clip comes before background so the fill follows the rounded corners, and padding comes last
    // so the content sits inside the 1dp border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(forma)
            .background(Colori.sfondobarratitolo)
            .border(1.dp, Colori.separatore, forma)
            .padding(12.dp),
    ) {
        // riga: nome file + badge stato
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight lets the name take the remaining width, so the status badge keeps its
            // size and long names end in an ellipsis.
            Text(
                text = v.nomefile,
                color = Colori.testoetichette,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // The badge label and colour are both derived from the state alone through the two
            // helpers.
            Text(
                text = etichettastatofnz(v.stato),
                color = colorestatofnz(v.stato),
                fontSize = 12.sp,
                modifier = Modifier.padding(start = 8.dp),
            )
        }

        // barra di avanzamento totale
        Spacer(modifier = Modifier.height(8.dp))
        // The outer box is the 6dp track, and its 3dp corner radius is half its height, so both
        // ends are fully rounded.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(Colori.separatore),
        ) {
            // The inner box is drawn over the separator-colored track, so the unfilled part shows
            // the track color.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(progresso)
                    .background(coloreBarra),
            )
        }

        // riga: dimensioni scaricate
        Spacer(modifier = Modifier.height(6.dp))
        // The percentage is truncated, not rounded: 999 of 1000 shows 99%, so 100% appears only
        // once every byte is in or the state is completed. Without a known total, only the
        // received amount is shown.
        val riga = if (v.totale > 0)
            // For example, 1536 of 2048 bytes gives progresso 0.75, so the line ends in (75%)
            // after the two formatted sizes.
            formatdimensionefnz(v.scaricati) + " / " + formatdimensionefnz(v.totale) +
                "  (" + (progresso * 100).toInt() + "%)"
        else
            formatdimensionefnz(v.scaricati) + " scaricati"
        // The size line is always shown, in every state, including errore and completato.
        Text(riga, color = Colori.testonota, fontSize = 12.sp)

        // riga velocita': totale + ripartizione Wi-Fi/dati (solo se il download e' attivo)
        if (attivo) {
            // Only sonda and incorso reach this row, so a paused card keeps its size line but
            // loses its speeds.
            Spacer(modifier = Modifier.height(4.dp))
            // The three equal weights give total, Wi-Fi and mobile speeds a third of the row each,
            // so they stay aligned.
            Row(modifier = Modifier.fillMaxWidth()) {
                // vtotale is shown as given and is not summed here from vwifi and vdati.
                Text(
                    text = "Tot " + formatvelocitafnz(v.vtotale, unita),
                    color = Colori.testoinput,
                    fontSize = 12.sp,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    text = "Wi-Fi " + formatvelocitafnz(v.vwifi, unita),
                    color = Colori.retewifi,
                    fontSize = 12.sp,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    text = "Dati " + formatvelocitafnz(v.vdati, unita),
                    color = Colori.retedati,
                    fontSize = 12.sp,
                    modifier = Modifier.weight(1f),
                )
            }
        }

        // totali ricevuti per rete (riga piccola, solo se c'e' traffico misurato)
        if (v.bytewifi > 0 || v.bytedati > 0) {
            // The row stays hidden until either network has received at least one byte, so a fresh
            // card shows no pair of zeros.
            Spacer(modifier = Modifier.height(2.dp))
            Row(modifier = Modifier.fillMaxWidth()) {
                Text("Ricevuti:", color = Colori.testonota, fontSize = 11.sp,
                    modifier = Modifier.padding(end = 6.dp))
                // Unlike the speed row there is no total column here: after the fixed label, Wi-Fi
                // and Dati split the remaining width in half.
                Text(
                    text = "Wi-Fi " + formatdimensionefnz(v.bytewifi),
                    color = Colori.retewifi,
                    fontSize = 11.sp,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    text = "Dati " + formatdimensionefnz(v.bytedati),
                    color = Colori.retedati,
                    fontSize = 11.sp,
                    modifier = Modifier.weight(1f),
                )
            }
        }

        // Only the errore state shows the message in the error colour. Any other state, including
        // the data-limit notice while incorso, uses the warning colour.
        if (messaggioEffettivo.isNotEmpty()) {
            Text(
                text = messaggioEffettivo,
                color = if (v.stato == StatoDownload.errore) Colori.statoerrore else Colori.statoavviso,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
        }

        // pulsanti azioni: Pausa+Annulla mentre e' in coda, in sonda o in corso,
        // Riprendi/Riprova+Annulla in pausa o in errore, Apri+Rimuovi a download completato.
        Spacer(modifier = Modifier.height(8.dp))
        // spacedBy keeps 8dp between buttons, and because every button has weight 1f, two buttons
        // each take half of the remaining width.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // States not listed fall into else and get an empty row, with no buttons.
            when (v.stato) {
                StatoDownload.coda, StatoDownload.sonda, StatoDownload.incorso -> {
                    // Queued and probing downloads get the same Pausa and Annulla pair as running
                    // ones.
                    PulsantePienoFnz("Pausa", Colori.bottoneneutro, Modifier.weight(1f)) { onPausa() }
                    PulsantePienoFnz("Annulla", Colori.statoerrore, Modifier.weight(1f)) { onAnnulla() }
                }
                StatoDownload.pausa, StatoDownload.errore -> {
                    // Errore and pausa differ only in the label; both call onRiprendi.
                    PulsantePienoFnz(
                        testo = if (v.stato == StatoDownload.errore) "Riprova" else "Riprendi",
                        colore = Colori.bottoneprimario,
                        modifier = Modifier.weight(1f),
                    ) { onRiprendi() }
                    // Annulla is offered in pause and error too, so a stuck download can be
                    // dropped without resuming it.
                    PulsantePienoFnz("Annulla", Colori.statoerrore, Modifier.weight(1f)) { onAnnulla() }
                }
                StatoDownload.completato -> {
                    // When onApri is null, as for an upload, only Rimuovi is drawn and its weight
                    // makes it fill the whole row.
                    if (onApri != null) PulsantePienoFnz("Apri", Colori.bottoneprimario, Modifier.weight(1f)) { onApri() }
                    PulsantePienoFnz("Rimuovi", Colori.bottoneneutro, Modifier.weight(1f)) { onRimuovi() }
                }
                else -> Unit // altri stati: nessuna azione
            }
        }
    }
}
