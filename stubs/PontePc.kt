// Sostituisce: il programma mittente sul PC (manuale, sezione 8), che manda al telefono un file
// attraverso il ponte cifrato. Non e' quel programma: e' scritto da quello che il client
// dell'app (FontePonteFnz, ProtocolloPonte, SicurezzaPonte) manda e si aspetta. Ascolta su
// 127.0.0.1, il suo QR e' "nspt:1:<indirizzo>:<porta>:<token>"; per ogni connessione:
//   <- {"tipo":"ponteSalve","chiavePubblica":X25519 X.509 base64}
//   -> {"tipo":"ponteBenvenuto","chiavePubblica":...,"confermaChiave":HMAC-SHA256(token, segreto)}
//   <- {"tipo":"ponteConferma","confermaChiave":...}       (verificata: token diverso = chiusa)
//   -> frame cifrato {"tipo":"ponteBiglietto","pacchetto","token"}
//   -> {"tipo":"ponteFile","nomeFile","dimensione","dimblocco"}   (riga JSON in chiaro)
//   -> un frame cifrato per blocco, in ordine
// Righe JSON terminate da "\n"; frame = [lunghezza 4 byte big-endian][nonce 12][cifrato + tag],
// AES-256-GCM con la chiave di sessione HKDF-SHA256 (salt 32 zeri, info di SicurezzaPonte).
// Uso (main): stubs.PontePcKt <file> <pacchetto> <token> [tokenponte] [dimblocco]
package stubs

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread
import org.json.JSONObject

class PontePc(
    val file: File, val pacchetto: String, val token: String,
    val tokenponte: String = ByteArray(12).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) },
    val dimblocco: Int = 64 * 1024,
) {
    private var presa: ServerSocket? = null
    private val casuale = SecureRandom()
    val porta: Int get() = presa?.localPort ?: 0
    /** Esito di ogni connessione: "inviato N blocchi", "conferma della chiave errata", "errore: ...". */
    val esiti = CopyOnWriteArrayList<String>()

    fun testoqrfnz() = "nspt:1:127.0.0.1:$porta:$tokenponte"

    fun avviafnz(porta: Int = 0): PontePc {
        val s = ServerSocket(porta, 8, InetAddress.getLoopbackAddress())
        presa = s
        thread(isDaemon = true, name = "pontepc") {
            while (!s.isClosed) {
                val c = try { s.accept() } catch (_: Exception) { break }
                thread(isDaemon = true, name = "pontepc-c") { c.use { esiti.add(try { servifnz(it) } catch (e: Exception) { "errore: $e" }) } }
            }
        }
        return this
    }

    fun fermafnz() { try { presa?.close() } catch (_: Exception) {} }

    private fun servifnz(c: Socket): String {
        val ingresso = c.getInputStream()
        val uscita = c.getOutputStream()
        val salve = leggirigafnz(ingresso) ?: return "chiusa prima del saluto"
        if (salve.optString("tipo") != "ponteSalve") return "saluto non valido"
        // Chiavi, decodifica e accordo dallo stesso provider (KeyAgreement non mescola chiavi di due).
        val generatore = KeyPairGenerator.getInstance("X25519")
        val coppia = generatore.generateKeyPair()
        val remota = KeyFactory.getInstance("X25519", generatore.provider)
            .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(salve.getString("chiavePubblica"))))
        val segreto = KeyAgreement.getInstance("X25519", generatore.provider)
            .run { init(coppia.private); doPhase(remota, true); generateSecret() }
        val conferma = hmacfnz(if (tokenponte.isEmpty()) ByteArray(64) else tokenponte.toByteArray(), segreto)
        scrivirigafnz(uscita, JSONObject().put("tipo", "ponteBenvenuto")
            .put("chiavePubblica", Base64.getEncoder().encodeToString(coppia.public.encoded))
            .put("confermaChiave", Base64.getEncoder().encodeToString(conferma)))
        val risposta = leggirigafnz(ingresso) ?: return "chiusa prima della conferma (token del ponte diverso?)"
        val ricevuta = try { Base64.getDecoder().decode(risposta.optString("confermaChiave")) } catch (_: Exception) { ByteArray(0) }
        if (risposta.optString("tipo") != "ponteConferma" || !MessageDigest.isEqual(conferma, ricevuta))
            return "conferma della chiave errata"
        // HKDF-SHA256: Extract con salt a zeri, Expand di un blocco con l'info del ponte.
        val prk = hmacfnz(ByteArray(32), segreto)
        val chiave = hmacfnz(prk, "DortaLinUploadPonte AES-256-GCM v1".toByteArray() + byteArrayOf(1))
        scriviframefnz(uscita, chiave, JSONObject().put("tipo", "ponteBiglietto")
            .put("pacchetto", pacchetto).put("token", token).toString().toByteArray())
        val totale = file.length()
        scrivirigafnz(uscita, JSONObject().put("tipo", "ponteFile").put("nomeFile", file.name)
            .put("dimensione", totale).put("dimblocco", dimblocco))
        var n = 0
        RandomAccessFile(file, "r").use { f ->
            val buf = ByteArray(dimblocco)
            while (n.toLong() * dimblocco < totale) {
                val quanti = minOf(dimblocco.toLong(), totale - n.toLong() * dimblocco).toInt()
                f.seek(n.toLong() * dimblocco)
                f.readFully(buf, 0, quanti)
                scriviframefnz(uscita, chiave, buf.copyOf(quanti))
                n++
            }
        }
        // Il telefono chiude quando ha finito (o si ferma): fino ad allora la connessione resta.
        while (ingresso.read() >= 0) {}
        return "inviato $n blocchi"
    }

    private fun hmacfnz(chiave: ByteArray, dati: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(chiave, "HmacSHA256")); doFinal(dati) }

    private fun scriviframefnz(o: OutputStream, chiave: ByteArray, chiaro: ByteArray) {
        val nonce = ByteArray(12).also { casuale.nextBytes(it) }
        val cifra = Cipher.getInstance("AES/GCM/NoPadding")
        cifra.init(Cipher.ENCRYPT_MODE, SecretKeySpec(chiave, "AES"), GCMParameterSpec(128, nonce))
        val corpo = nonce + cifra.doFinal(chiaro)
        val l = corpo.size
        o.write(byteArrayOf((l ushr 24).toByte(), (l ushr 16).toByte(), (l ushr 8).toByte(), l.toByte()) + corpo)
        o.flush()
    }

    private fun scrivirigafnz(o: OutputStream, j: JSONObject) { o.write((j.toString() + "\n").toByteArray()); o.flush() }

    private fun leggirigafnz(i: InputStream): JSONObject? {
        val b = ByteArrayOutputStream()
        while (true) {
            val c = i.read()
            if (c < 0) return null
            if (c == '\n'.code) break
            b.write(c)
        }
        return try { JSONObject(b.toString(Charsets.UTF_8.name())) } catch (_: Exception) { null }
    }
}

/** Il mittente da riga di comando: stampa il testo del QR e serve finche' non lo si ferma. */
fun main(args: Array<String>) {
    if (args.size < 3) {
        println("uso: stubs.PontePcKt <file> <pacchetto> <token> [tokenponte] [dimblocco]")
        return
    }
    val f = File(args[0])
    require(f.isFile) { "file non trovato: $f" }
    val ponte = if (args.size > 3) PontePc(f, args[1], args[2], args[3], args.getOrNull(4)?.toInt() ?: 64 * 1024)
        else PontePc(f, args[1], args[2])
    ponte.avviafnz()
    println("PontePc: ${f.name} (${f.length()} byte, sha256 ${SitoCreaLink.shafnz(f.readBytes())}) per il biglietto " +
        "${args[1]}, in ascolto su 127.0.0.1:${ponte.porta}; il testo del QR:")
    println(ponte.testoqrfnz())
    var visti = 0
    while (true) {
        Thread.sleep(200)
        while (visti < ponte.esiti.size) println("connessione: " + ponte.esiti[visti++])
    }
}
