/*
 * Builds one row of the main screen's download list. invoke takes the entry at index i, wraps its
 * actions in remembered lambdas and passes them with unita to CartaDownloadFnz. The cancel and
 * delete actions only set the shared richiesta state.
 */
package it.dortalin.nasosandownload

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Contenuto di una riga dell'elenco download della schermata principale. */
internal class RigaDownloadFnz(
    private val elenco: List<VistaDownload>,
    private val unita: Int,
    private val c: Context,
    private val richiesta: MutableState<RichiestaConferma?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into elenco, otherwise this lookup throws.
        val d = elenco[i]
        val apri = remember(c, d) {
            { apriilfilefnz(c, d.uri, d.mime) }
        }
        val pausa = remember(c, d) {
            { GestoreDownload.pausafnz(c, d.id) }
        }
        val riprendi = remember(c, d) {
            { GestoreDownload.avviafnz(c, d.id) }
        }
        // The second argument is 0 for the cancel request and 1 for the delete request in the next
        // lambda.
        val chiediannulla = remember(d) {
            { richiesta.value = RichiestaConferma(d.id, 0, d.nomefile) }
        }
        val chiedielimina = remember(d) {
            { richiesta.value = RichiestaConferma(d.id, 1, d.nomefile) }
        }
        CartaDownloadFnz(d, unita, pausa, riprendi, chiediannulla, chiedielimina, apri)
    }
}
