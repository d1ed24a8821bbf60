// Sostituisce: lo scanner QR che l'app avvia con ScanContract (CaptureActivity di
// zxing-android-embedded, che legge la fotocamera). Sotto Robolectric l'attivita' avviata resta
// solo registrata; qui le si risponde come fa lo scanner: RESULT_OK e l'Intent di
// CaptureManager.resultIntent (azione SCAN, SCAN_RESULT = il testo letto, SCAN_RESULT_FORMAT,
// livello di correzione e segmento di byte di un QR), oppure RESULT_CANCELED senza dati se
// l'utente torna indietro.
package stubs

import android.app.Activity
import android.content.Intent
import org.robolectric.Shadows.shadowOf

object ScannerQr {
    const val azione = "com.google.zxing.client.android.SCAN"

    /**
     * The level is always L and the byte segment is always the UTF-8 text here, whereas the real
     * scanner reports the level of the code it read and adds segments only for byte-mode data.
     */
    fun risultatofnz(testo: String): Intent = Intent(azione)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
        .putExtra("SCAN_RESULT", testo)
        .putExtra("SCAN_RESULT_FORMAT", "QR_CODE")
        .putExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL", "L")
        .putExtra("SCAN_RESULT_BYTE_SEGMENTS_0", testo.toByteArray(Charsets.UTF_8))

    /**
     * Risponde alla scansione che l'attivita' ha avviato (la prossima attivita'-per-risultato
     * registrata, che deve essere lo scanner); testo null = scansione annullata. Da chiamare sul
     * thread principale. Falso se nessuna scansione e' in attesa.
     */
    fun rispondifnz(a: Activity, testo: String?): Boolean {
        val s = shadowOf(a)
        val avviata = s.nextStartedActivityForResult ?: return false
        check(avviata.intent.action == azione) { "attivita' avviata non e' lo scanner: ${avviata.intent}" }
        if (testo == null) s.receiveResult(avviata.intent, Activity.RESULT_CANCELED, null)
        else s.receiveResult(avviata.intent, Activity.RESULT_OK, risultatofnz(testo))
        return true
    }
}
