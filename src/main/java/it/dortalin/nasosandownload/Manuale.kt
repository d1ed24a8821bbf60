/*
 * Shows the in-app manual as a column of collapsible cards, one per entry in glosezionimanuale,
 * drawn in list order. ManualeFnz keeps a single saved index of the open card; tapping a title row
 * sets or clears it, and only the open card composes its text. The screen has a fixed header, a
 * back row, a scrolling area that takes the remaining height, and a footer that never scrolls.
 * Both the header and the Indietro button call the same onIndietro, so leaving the manual is up to
 * the caller.
 */
package it.dortalin.nasosandownload

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Le sezioni del manuale, mostrate in ordine nella schermata Manuale. */
val glosezionimanuale = listOf(
    SezioneManuale(
        "1. Come aggiungere un download",
        "Puoi condividere un link da un'altra app (Condividi, poi scegli questa app), aprirlo con questa app, oppure copiarlo e toccare Incolla, poi Aggiungi.\n\nIl file parte subito e viene salvato nella cartella Download del telefono."
    ),
    SezioneManuale(
        "2. Wi-Fi e dati insieme",
        "Il file viene diviso in tanti blocchi. Ogni rete (Wi-Fi e dati mobili) prende i blocchi che riesce a scaricare: la più veloce ne scarica di più, così le due velocità si sommano.\n\nSe il server non permette di scaricare a parti, l'app usa una sola rete, la più veloce, e te lo segnala."
    ),
    SezioneManuale(
        "3. Le velocità mostrate",
        "In alto vedi il totale di tutti i download, con la parte del Wi-Fi e quella dei dati mobili. In ogni download trovi la velocità totale e quella delle due reti, e quanti byte ha ricevuto ciascuna.\n\nL'unità si sceglie in Impostazioni: automatica (KB/s, poi MB/s quando serve), sempre KB/s o sempre MB/s."
    ),
    SezioneManuale(
        "4. Pausa, ripresa e annulla",
        "Pausa ferma subito il download e libera la rete. Riprendi riparte da dove si era fermato, senza riscaricare quello che c'è già, anche dopo aver chiuso l'app.\n\nSe il server non permette la ripresa, il download riparte dall'inizio. Annulla elimina anche il file parziale."
    ),
    SezioneManuale(
        "5. Limiti dei dati mobili",
        "In Impostazioni puoi fissare un limite di dati mobili per ogni download e uno per tutto il mese. Quando un limite viene raggiunto l'app smette di usare i dati mobili e continua solo con il Wi-Fi.\n\nIl contatore del mese riparte da solo al cambio di mese e puoi azzerarlo quando vuoi."
    ),
    SezioneManuale(
        "6. Dove trovo i file",
        "I file scaricati sono nella cartella Download del telefono. Compaiono lì solo quando il download è completato e controllato. Dalla lista puoi aprirli con il pulsante Apri."
    ),
    SezioneManuale(
        "7. Se i download si fermano da soli",
        "Alcuni telefoni, come i Xiaomi, fermano le app a schermo spento per risparmiare batteria. In Impostazioni, nel gruppo Permessi, tocca le voci per togliere le limitazioni all'app e lasciare attive le notifiche."
    ),
    SezioneManuale(
        "8. Caricare un file (upload)",
        "Quando incolli il biglietto di un sito che accetta caricamenti, l'app ti chiede il file da inviare invece di scaricare.\n\nSe il file è sul telefono: scegli il file dal selettore che si apre, e parte il caricamento su Wi-Fi e dati insieme.\n\nSe il file è sul PC: tocca il pulsante QR e inquadra il codice mostrato dal programma sul PC. Il telefono si collega al PC e lo preleva al volo, senza salvarlo sul telefono, mentre lo invia al sito."
    ),
    SezioneManuale(
        "9. Test di velocità",
        "In alto nella schermata principale puoi misurare la velocità della tua linea, sia in download che in upload, scegliendo un sito di prova (il sito di prova di DortaLin oppure un altro che inserisci tu) e una dimensione. Gli indirizzi si possono cambiare anche da Impostazioni.\n\nIl risultato mostra sempre tre numeri: il totale, la parte del Wi-Fi e quella dei dati mobili, così vedi quanto contribuisce ciascuna rete."
    )
)

/** Manuale: elenco di sezioni che si aprono/chiudono al tocco. */
@Composable
fun ManualeFnz(onIndietro: () -> Unit) {
    // Index of the one open section, or -1 when all are closed, so at most one section is open at
    // a time. It survives recreation through rememberSaveable, but it is a position in
    // glosezionimanuale, so reordering that list changes which section reopens.
    var indiceaperto by rememberSaveable { mutableStateOf(-1) }
    // fillMaxSize gives the outer column the full screen height, which the weighted middle column
    // needs in order to divide the space.
    Column(modifier = Modifier.fillMaxSize()) {
        IntestazioneFnz(null, onIndietro)
        // The back row is padded 10 dp on every side, which matches the horizontal padding of the
        // scroll area below. It sits outside that area, so it stays reachable.
        Row(
            modifier = Modifier.fillMaxWidth().padding(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            PulsantePienoFnz("Indietro", Colori.bottoneneutro, onClick = onIndietro)
            // The title is a fixed label, placed 12 dp from the button and centered vertically
            // with it by the row.
            Text("MANUALE", color = Colori.testoetichette, fontSize = 15.sp,
                fontWeight = FontWeight.Bold, letterSpacing = 1.sp,
                modifier = Modifier.padding(start = 12.dp))
        }
        // The weight(1f) gives this scrolling column only the height left between the header and
        // the footer. That keeps the footer on screen and gives verticalScroll a bounded height to
        // scroll within.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 10.dp)
        ) {
            // The same shape is used for clip and border so the outline follows the rounded
            // corners. It is created once, outside the loop.
            val forma = RoundedCornerShape(10.dp)
            // The items get no key, so each card is identified only by its position, which matches
            // indiceaperto storing a position.
            glosezionimanuale.forEachIndexed { indice, sezione ->
                val aperta = indiceaperto == indice
                // Clipping before the background rounds the fill. The border is drawn last, on top
                // of it.
                Column(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)
                        .clip(forma).background(Colori.sfondobarratitolo)
                        .border(1.dp, Colori.separatore, forma)
                ) {
                    // The clickable comes before the padding, so the whole padded row is the touch
                    // target. Tapping the open section stores -1 and closes it. Tapping another
                    // one stores its index, which closes the previous one.
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .clickable { indiceaperto = if (aperta) -1 else indice }
                            .padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The weight(1f) makes a long title wrap instead of pushing the arrow off
                        // the right edge.
                        Text(sezione.titolo, color = Colori.testoetichette,
                            fontSize = 15.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.weight(1f))
                        // FrecciaFnz receives the open flag, so the arrow follows the same state
                        // that shows or hides the text.
                        FrecciaFnz(aperta, Colori.accentoinfo)
                    }
                    // The body text and divider are composed only for the open section.
                    if (aperta) {
                        // A 1 dp box filled with the separator colour draws a line between the
                        // title row and the body, in the same colour as the card border.
                        Box(Modifier.fillMaxWidth().height(1.dp).background(Colori.separatore))
                        // The body is padded by the same 14 dp as the title row, so both line up
                        // inside the card.
                        Text(sezione.testo, color = Colori.testonota, fontSize = 13.sp,
                            lineHeight = 20.sp, modifier = Modifier.padding(14.dp))
                    }
                }
            }
        }
        // The footer sits outside the scrolling column, so it stays visible however long the open
        // section is.
        PiedeFirmaFnz()
    }
}
