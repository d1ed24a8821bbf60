/*
 * Gathers the interface's fixed colours as Compose ARGB constants, plus one 10 dp size. UI code
 * reads them directly as shared values.
 */
package it.dortalin.nasosandownload

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Palette dell'app: tutti i colori dell'interfaccia partono da qui.
object Colori {
    /**
     * Every colour here uses alpha 0xFF, so all are fully opaque.
     */
    val sfondoprincipale = Color(0xFF1E1E26)
    val sfondobarratitolo = Color(0xFF2A2A36)
    val sfondoscuro = Color(0xFF16161E)
    val separatore = Color(0xFF3A3A4A)
    val bordocampo = Color(0xFF4A4A5A)
    val sfondocampo = Color(0xFF2D2D37)
    val testoetichette = Color(0xFFC8C8D2)
    val testoinput = Color(0xFFB8DEFF)
    val accentoinfo = Color(0xFF64C8FF)
    val testonota = Color(0xFF8CC8FF)
    val statook = Color(0xFF64C864)
    val statoerrore = Color(0xFFE05555)
    val statoavviso = Color(0xFFFFB432)
    val bottoneprimario = Color(0xFF149650)
    val bottoneneutro = Color(0xFF4A4A6A)
    val testosubottone = Color(0xFFFFFFFF)
    val retewifi = Color(0xFF7ED0FF)
    val retedati = Color(0xFFFFC878)
    /**
     * The only value that is not a colour: a dp size.
     */
    val raggio = 10.dp
}
