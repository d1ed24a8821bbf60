package it.dortalin.nasosandownload

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import java.util.concurrent.CountDownLatch

/**
 * Chiede la password di un pacchetto CreaLink protetto: il thread chiamante resta
 * bloccato finche' l'interfaccia, che osserva `corrente`, non risponde.
 */
object RichiestaPasswordCreaLink {

    /**
     * Attempt number and error text let the UI show a retry after a failed attempt.
     */
    class Richiesta(val nome: String, val tentativo: Int, val messaggioerrore: String)

    val corrente = mutableStateOf<Richiesta?>(null)

    @Volatile private var latch: CountDownLatch? = null
    @Volatile private var risultato: String? = null

    /**
     * Mostra la richiesta per `nome` e blocca fino alla risposta
     * (null = annullato).
     */
    fun chiedifnz(nome: String, tentativo: Int, messaggioerrore: String): String? {
        // A new latch is made for each call. await blocks until rispondifnz runs, so this must not
        // be called from the thread that handles the UI.
        val l = CountDownLatch(1)
        latch = l
        // Cleared before showing, so an earlier answer is never returned.
        risultato = null
        corrente.value = Richiesta(nome, tentativo, messaggioerrore)
        l.await()
        return risultato
    }

    /** Consegna la password (null = annullato) e sblocca chi attende. */
    fun rispondifnz(password: String?) {
        // The result is written before countDown, so the waiting thread reads it after await
        // returns.
        risultato = password
        corrente.value = null
        latch?.countDown()
    }
}
