/*
 * Draws one rounded, bordered results card from a StatoProva, choosing its content by the integer
 * fase. Fase 3 shows only prova.messaggio. Any other fase shows the main speed row, and fases 1
 * and 2 add the Wi-Fi and data line. Fase 1 also adds the percentage line. Every speed is
 * formatted through formatvelocitafnz with the same unita.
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shows the results of a test run: the error message, or the download speed
// with its Wi-Fi / mobile data split and the progress line.
@Composable fun RisultatiProvaFnz(
    prova: StatoProva,
    unita: Int
) {
    // The same shape goes to clip and to border, so the background and the outline have the same
    // corners.
    val forma = RoundedCornerShape(8.dp)

    // Modifier order matters: the first padding is outside the card, then clip and background,
    // then the border, and the last padding insets the content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
            .clip(forma)
            .background(Colori.sfondoscuro)
            .border(1.dp, Colori.separatore, forma)
            .padding(12.dp)
    ) {
        // In the other branch, the main value is vdownload when it is above zero, else vcorrente
        // during fase 1, else "-". For example, vdownload 0 in fase 2 shows "-".
        if (prova.fase == 3) {
            Text(
                prova.messaggio,
                fontSize = 13.sp,
                color = Colori.statoerrore
            )
        } else {
            // Download valore principale
            RigaRisultatoFnz(
                "Velocità (D)",
                if (prova.vdownload > 0) formatvelocitafnz(prova.vdownload, unita)
                else if (prova.fase == 1) formatvelocitafnz(prova.vcorrente, unita)
                else "-",
                Colori.accentoinfo
            )

            // Sotto-vie live
            if (prova.fase == 2 || prova.fase == 1) {
                Spacer(Modifier.height(4.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start
                ) {
                    // Both Texts use weight(1f), so Wi-Fi and data each take half of the row
                    // whatever their text length.
                    Text(
                        "Wi-Fi ${formatvelocitafnz(prova.vwifi, unita)}",
                        fontSize = 12.sp,
                        color = Colori.retewifi,
                        modifier = Modifier.weight(1f)
                    )
                    Text(
                        "Dati ${formatvelocitafnz(prova.vdati, unita)}",
                        fontSize = 12.sp,
                        color = Colori.retedati,
                        modifier = Modifier.weight(1f)
                    )
                }
            }

            // This shows only in fase 1, below the split line, so the percentage is seen only
            // while the speed may be the live vcorrente.
            if (prova.fase == 1) {
                Spacer(Modifier.height(8.dp))
                Text(
                    "Prova in corso... ${prova.percentuale}%",
                    fontSize = 12.sp,
                    color = Colori.testonota
                )
            }
        }
    }
}
