package it.dortalin.nasosandownload

import android.content.Context
import android.util.Base64
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.BitSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

// Client del ponte: negozia il canale cifrato con il mittente, riceve biglietto e dati del file, poi legge i blocchi
class FontePonteFnz(
  private val c: Context,
  private val indirizzo: String,
  private val porta: Int,
  private val tokenponte: String,
  // blocchi gia' confermati dal sito: il PC li rimanda comunque, dal blocco 0
  private val completati: BitSet = BitSet()
) : FonteBlocchiInvioFnz {
  private var dimensionetotale: Long = 0

  private var dimblocco: Int = 0

  private var nomefile: String = ""

  private var pacchetto: String = ""

  private var tokenbiglietto: String = ""

  private var socket: Socket? = null

  private var flussoin: InputStream? = null

  private var chiavesessione: ByteArray? = null

  private val limitemessaggiocontrollo = 64 * 1024

  // Pre-lettura dei blocchi in parallelo, con buffer limitato dal semaforo
  private var threadlettura: Thread? = null

  private val finestra = 24

  private val semaforo = Semaphore(finestra)

  private val buffer = ConcurrentHashMap<Int, ByteArray>()

  private val fermato = AtomicBoolean(false)

  private val erroreletture = AtomicBoolean(false)

  fun nomefilefnz(): String = nomefile

  override fun totalefnz(): Long = dimensionetotale

  override fun dimbloccofnz(): Int = dimblocco

  fun pacchettofnz(): String = pacchetto

  fun tokenbigliettofnz(): String = tokenbiglietto


  // Apre la connessione verso il ponte e completa l'ingresso in sessione cifrata: scambio delle chiavi pubbliche,
  // verifica della conferma legata al token del ponte, ricezione del biglietto e dei dati del file.
  // Se tutto e' valido avvia la pre-lettura dei blocchi
  fun connettifnz(): Boolean {
    val ingresso: InputStream
    val bloccobiglietto: ByteArray

    try {
      val rete = GestoreReti.reteperhostlocalefnz(c, indirizzo)

      socket = (if (rete != null) rete.socketFactory.createSocket() else Socket()).apply {
        connect(InetSocketAddress(indirizzo, porta), 10_000)
        soTimeout = 30_000
      }

      ingresso = socket!!.getInputStream()

      val flussoout = socket!!.getOutputStream()

      // scambio delle chiavi
      val coppia = SicurezzaPonte.generaCoppiaChiavi()

      ProtocolloPonte.scriviRigafnz(flussoout, JSONObject().apply {
        put("tipo", "ponteSalve")
        put("chiavePubblica", ProtocolloPonte.codificaChiavePubblicafnz(coppia.public))
      })

      val benvenuto = ProtocolloPonte.leggiRigafnz(ingresso) ?: return false

      if (benvenuto.optString("tipo", "") != "ponteBenvenuto") return false

      val chiaveremota = ProtocolloPonte.decodificaChiavePubblicafnz(benvenuto.getString("chiavePubblica"))

      val segreto = SicurezzaPonte.calcolaSegretoCondiviso(coppia.private, chiaveremota)

      // verifica che l'altro capo conosca lo stesso token del ponte
      val confermaricevuta = Base64.decode(benvenuto.getString("confermaChiave"), Base64.NO_WRAP)

      // The exchange stops before sending our own confirmation or deriving the session key if the
      // peer's proof fails.
      if (!SicurezzaPonte.verificaConfermaChiave(segreto, tokenponte, confermaricevuta)) return false

      ProtocolloPonte.scriviRigafnz(flussoout, JSONObject().apply {
        put("tipo", "ponteConferma")
        put("confermaChiave", Base64.encodeToString(SicurezzaPonte.confermaChiavefnz(segreto, tokenponte), Base64.NO_WRAP))
      })

      chiavesessione = SicurezzaPonte.derivaChiaveSessionefnz(segreto)

      // The ticket frame is limited to 64 KiB, which is much smaller than data blocks.
      bloccobiglietto = leggiframecifratofnz(ingresso, chiavesessione!!, limitemessaggiocontrollo) ?: return false
    } catch (e: Exception) {
      return false
    }

    try {
      val biglietto = try {
        JSONObject(String(bloccobiglietto, Charsets.UTF_8))
      } catch (e: Exception) {
        null
      } ?: return false

      if (biglietto.optString("tipo", "") != "ponteBiglietto") return false

      pacchetto = biglietto.optString("pacchetto", "")

      tokenbiglietto = biglietto.optString("token", "")

      if (pacchetto.isEmpty() || tokenbiglietto.isEmpty()) return false

      val infofile = ProtocolloPonte.leggiRigafnz(ingresso) ?: return false

      if (infofile.optString("tipo", "") != "ponteFile") return false

      nomefile = infofile.optString("nomeFile", "")

      dimensionetotale = infofile.optLong("dimensione", 0L)

      dimblocco = infofile.optInt("dimblocco", 0)

      // Prefetch starts only with a positive size and block length. A zero block length would
      // divide by zero when the blocks are counted.
      if (dimensionetotale > 0L && dimblocco > 0) {
        flussoin = ingresso

        avvialetturafnz()

        return true
      }
    } catch (e: Exception) {
    }

    return false
  }


  // Avvia il thread che pre-legge i blocchi in ordine, riempiendo il buffer fino alla finestra
  private fun avvialetturafnz() {
    // This is a ceiling division, so a partial last block still counts. For example, 10_000 bytes
    // with 4096-byte blocks gives 3 blocks.
    val totaleblocchi = ((dimensionetotale + dimblocco - 1) / dimblocco).toInt()

    threadlettura = Thread {
      try {
        val fl = flussoin ?: return@Thread

        val ck = chiavesessione ?: return@Thread

        for (i in 0 until totaleblocchi) {
          if (fermato.get()) break

          // The PC sends every block from 0, but blocks the site already confirmed are never asked
          // for again: they are read and dropped without a permit.
          val confermato = synchronized(completati) { completati.get(i) }

          // Each other block takes a permit before it is read, so at most 24 blocks wait in the
          // buffer. Permits come back only through consumabloccofnz, so the reader stalls here
          // until callers consume blocks.
          if (!confermato) semaforo.acquire()

          // The extra 4096 bytes let an encrypted frame exceed the plain block size by the
          // cipher's overhead.
          val messaggio = leggiframecifratofnz(fl, ck, dimblocco + 4096) ?: run {
            erroreletture.set(true)

            return@Thread
          }

          if (!confermato) buffer[i] = messaggio
        }
      } catch (e: Exception) {
        erroreletture.set(true)
      }
    }.apply {
      // The thread is a daemon, so a stalled reader does not keep the process alive.
      isDaemon = true
    }

    threadlettura!!.start()
  }

  // Legge un frame cifrato: prefisso lunghezza a 4 byte, corpo cifrato, decifra.
  private fun leggiframecifratofnz(fl: InputStream, ck: ByteArray, limitemassimo: Int): ByteArray? {
    val prefisso = ByteArray(4)

    if (!ProtocolloPonte.leggiCompletofnz(fl, prefisso)) return null

    // The prefix is a big-endian length. For example, bytes 00 00 10 00 give 4096. A top byte of
    // 0x80 or more gives a negative Int, which the next check rejects.
    val lunghezzaframe = ((prefisso[0].toInt() and 0xFF) shl 24) or ((prefisso[1].toInt() and 0xFF) shl 16) or ((prefisso[2].toInt() and 0xFF) shl 8) or (prefisso[3].toInt() and 0xFF)

    if (lunghezzaframe <= 0 || lunghezzaframe > limitemassimo) return null

    val corpo = ByteArray(lunghezzaframe)

    if (!ProtocolloPonte.leggiCompletofnz(fl, corpo)) return null

    return try {
      SicurezzaPonte.decifraBlocco(corpo, ck)
    } catch (e: Exception) {
      null
    }

  }


  // Attende che il blocco richiesto sia gia' stato bufferizzato e lo restituisce; null su errore e oltre un timeout di sicurezza
  override fun leggibloccofnz(indice: Int): ByteArray? {
    // The 30-second deadline restarts on every call, and the buffer is polled every 20 ms.
    val scadenza = System.currentTimeMillis() + 30_000

    while (System.currentTimeMillis() < scadenza) {
      // The buffer is checked before the error flag, so blocks read before a failure are still
      // returned.
      buffer[indice]?.let { return it }

      if (erroreletture.get()) return null

      try {
        Thread.sleep(20)
      } catch (e: InterruptedException) {
        return null
      }
    }

    return null
  }


  // Rilascia lo slot del buffer di prelettura occupato dal blocco
  fun consumabloccofnz(indice: Int) {
    // A permit is released only if a block was actually removed, so consuming the same index twice
    // does not raise the window above 24.
    if (buffer.remove(indice) != null) semaforo.release()
  }

  // Chiude la connessione: interrompe il thread di lettura e libera il socket
  override fun chiudifnz() {
    // The flag is set before the interrupt, so the loop stops even if the interrupt lands outside
    // acquire.
    fermato.set(true)

    try {
      threadlettura?.interrupt()
    } catch (e: Exception) {
    }

    try {
      socket?.close()
    } catch (e: Exception) {
    }

    buffer.clear()
  }
}
