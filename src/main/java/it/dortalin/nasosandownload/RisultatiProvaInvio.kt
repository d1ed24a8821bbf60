/*
 * Renders an upload-test result panel from a StatoProvaInvio, with speeds formatted by
 * formatvelocitafnz in the chosen unit. The fase value picks the content: 3 shows only the message
 * in the error colour, 1 and 2 add a Wi-Fi/data split, and 1 also shows the percentage.
 */
package it.dortalin.nasosandownload

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Result panel of an upload test: upload speed, the Wi-Fi and data split, and progress.
@Composable
fun RisultatiProvaInvioFnz(invio: StatoProvaInvio, unita: Int) {
    val forma = RoundedCornerShape(8.dp)
    // The first padding sits outside the clip and acts as a top margin, while the last padding
    // sits inside the border as inner spacing. Clipping before the background keeps the rounded
    // corners.
    val modificatoreRiquadro = Modifier
        .fillMaxWidth()
        .padding(top = 10.dp)
        .clip(forma)
        .background(Colori.sfondoscuro)
        .border(1.dp, Colori.separatore, forma)
        .padding(12.dp)
    Column(modifier = modificatoreRiquadro, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        if (invio.fase == 3) {
            Text(text = invio.messaggio, color = Colori.statoerrore, fontSize = 13.sp)
        } else {
            // A positive vupload always wins. Otherwise phase 1 shows the live vcorrente, and any
            // other phase shows "-". For example, vupload 0 in phase 0 gives "-".
            RigaRisultatoFnz("Velocità (U)",
                if (invio.vupload > 0) formatvelocitafnz(invio.vupload, unita)
                else if (invio.fase == 1) formatvelocitafnz(invio.vcorrente, unita) else "-",
                Colori.accentoinfo)
            if (invio.fase == 2 || invio.fase == 1) {
                Spacer(Modifier.height(4.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // Both texts use weight 1f, so each takes half the row's width.
                    Text(text = "Wi-Fi " + formatvelocitafnz(invio.vwifi, unita),
                        modifier = Modifier.weight(1f), color = Colori.retewifi, fontSize = 12.sp)
                    Text(text = "Dati " + formatvelocitafnz(invio.vdati, unita),
                        modifier = Modifier.weight(1f), color = Colori.retedati, fontSize = 12.sp)
                }
            }
            if (invio.fase == 1) {
                Spacer(Modifier.height(8.dp))
                Text(text = "Prova in corso... " + invio.percentuale + "%", color = Colori.testonota, fontSize = 12.sp)
            }
        }
    }
}
