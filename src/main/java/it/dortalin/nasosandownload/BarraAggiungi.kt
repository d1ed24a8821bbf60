/*
 * Draws a stateless link-entry bar whose text and error message both come from the caller, so
 * every keystroke goes out through onTesto and is shown only once the caller passes the new value
 * back as testo. Submitting works two ways: the keyboard's Done action and the Aggiungi button
 * both call onAggiungi. Paste and QR only fire their callbacks and leave all handling to the
 * caller.
 */
package it.dortalin.nasosandownload

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Input bar: a text field for a link with a placeholder, an error line, and the paste, QR and add buttons.

@Composable
fun BarraAggiungiFnz(
    testo: String,
    errore: String,
    onTesto: (String) -> Unit,
    onIncolla: () -> Unit,
    onAggiungi: () -> Unit,
    onQr: () -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The keyboard is set to Uri input, and singleLine stops Enter from adding a new line, so
        // Done becomes the submit action.
        BasicTextField(
            value = testo,
            onValueChange = onTesto,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { onAggiungi() }),
            textStyle = TextStyle(color = Colori.testoinput, fontSize = 14.sp),
            cursorBrush = SolidColor(Colori.accentoinfo),
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(Colori.sfondocampo)
                        .border(1.dp, Colori.bordocampo, RoundedCornerShape(8.dp))
                        .padding(12.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The placeholder and the real text share the same top-start corner, so the
                    // hint sits exactly where typing begins and disappears as soon as testo has
                    // one character.
                    if (testo.isEmpty()) {
                        Text(text = "Incolla o scrivi un link http o https", color = Colori.testonota, fontSize = 14.sp)
                    }
                    // The decorationBox must call innerTextField, otherwise the field shows no
                    // editable text.
                    innerTextField()
                }
            }
        )

        // An empty errore means there is no error, so this line takes no space at all instead of
        // leaving a blank gap.
        if (errore.isNotEmpty()) {
            Text(modifier = Modifier.padding(top = 4.dp), text = errore, color = Colori.statoerrore, fontSize = 12.sp)
        }

        Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // With weight(1f) on each of the three buttons, they split the row's width equally
            // after the two 8dp gaps.
            PulsantePienoFnz("Incolla", Colori.bottoneneutro, Modifier.weight(1f)) { onIncolla() }
            PulsantePienoFnz("QR", Colori.bottoneneutro, Modifier.weight(1f)) { onQr() }
            PulsantePienoFnz("Aggiungi", Colori.bottoneprimario, Modifier.weight(1f)) { onAggiungi() }
        }
    }
}
