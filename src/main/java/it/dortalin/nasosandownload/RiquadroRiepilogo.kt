/*
 * Shows the download totals card. It has the total speed, the Wi-Fi and mobile speeds on one row,
 * and the mobile data used this month, optionally against the monthly limit. Everything comes from
 * one Riepilogo value; the function only formats it.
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds no state. Every figure is recomputed from the three parameters on each composition.
 */
@Composable
fun RiepilogoFnz(riepilogo: Riepilogo, unita: Int, limitemensilemb: Long) {
    // Modifier order matters here. clip comes before background so the fill follows the rounded
    // corners, and padding comes last so the content sits inside the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Colori.raggio))
            .background(Colori.sfondobarratitolo)
            .border(1.dp, Colori.separatore, RoundedCornerShape(Colori.raggio))
            .padding(12.dp)
    ) {
        Text("TOTALE DOWNLOAD", color = Colori.testoetichette, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
        // Speeds all use the same unita, so total and per-network figures read in one unit.
        Text(formatvelocitafnz(riepilogo.vtotale, unita), color = Colori.testoinput, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        // SpaceBetween keeps Wi-Fi at the left edge and mobile data at the right.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("Wi-Fi ${formatvelocitafnz(riepilogo.vwifi, unita)}", color = Colori.retewifi, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text("Dati ${formatvelocitafnz(riepilogo.vdati, unita)}", color = Colori.retedati, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        // A small gap separates the speed figures from the monthly data line.
        Spacer(Modifier.height(4.dp))
        // Dati mobili usati nel mese; se c’è un limite mensile, anche il rapporto “usati su limite”.
        val usati = formatdimensionefnz(riepilogo.bytesmese)
        // A limit of zero or below counts as no limit. The MB limit is scaled by globytepermb so
        // both sides go through the same byte formatter.
        val testo = if (limitemensilemb > 0) "Dati mobili usati questo mese: $usati su ${formatdimensionefnz(limitemensilemb * globytepermb)}"
                    else "Dati mobili usati questo mese: $usati"
        Text(testo, color = Colori.testonota, fontSize = 12.sp)
    }
}
