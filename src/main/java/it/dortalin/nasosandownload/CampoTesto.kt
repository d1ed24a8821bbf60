/*
 * Draws a single-line text input inside a rounded, dark, outlined frame, with an optional masked
 * mode and a caller-chosen keyboard type. The text is held by the caller: it passes the current
 * text in and receives each edit back, and must feed the new value back in or typing has no
 * visible effect.
 */
package it.dortalin.nasosandownload

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Masking changes only how the text is displayed, not the string passed to onValore; the keyboard
 * defaults to the URI layout.
 */
@Composable
fun CampoTestoFnz(
    valore: String,
    abilitato: Boolean,
    tipotastiera: KeyboardType = KeyboardType.Uri,
    mascherato: Boolean = false,
    onValore: (String) -> Unit
) {
    // Clip and border both use this shape, so the background and outline follow the same 8dp
    // corners.
    val forma = RoundedCornerShape(8.dp)

    // Edits are passed to onValore only while abilitato is true; otherwise they are dropped.
    BasicTextField(
        value = valore,
        onValueChange = { if (abilitato) onValore(it) },
        modifier = Modifier.fillMaxWidth(),
        enabled = abilitato,
        textStyle = TextStyle(color = Colori.testoinput, fontSize = 15.sp),
        keyboardOptions = KeyboardOptions(keyboardType = tipotastiera),
        singleLine = true,
        visualTransformation = if (mascherato) PasswordVisualTransformation() else VisualTransformation.None,
        cursorBrush = SolidColor(Colori.accentoinfo),
        decorationBox = { campo ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(forma)
                    .background(Colori.sfondoscuro)
                    .border(1.dp, Colori.bordocampo, forma)
                    .padding(10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // campo() draws the editable text and cursor, and weight(1f) gives it the row's
                // remaining width.
                Box(modifier = Modifier.weight(1f)) { campo() }
            }
        }
    )
}
