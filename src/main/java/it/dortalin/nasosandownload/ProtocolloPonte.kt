package it.dortalin.nasosandownload

import android.util.Base64

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec

import org.json.JSONObject

/**
 * Frames messages as one JSON object per line and encodes X25519 public keys.
 */
object ProtocolloPonte {

    // Soglia di sicurezza: una riga senza \n oltre questa lunghezza e' da
    // scartare (evita di accumulare memoria a oltranza da un peer malevolo).
    private const val lunghezzamassimariga = 8 * 1024 * 1024

    /** Scrive una riga JSON (oggetto compatto + "\n") e fa flush. */
    fun scriviRigafnz(flusso: OutputStream, oggetto: JSONObject) {
        // JSONObject.toString() escapes newlines inside strings, so each object takes exactly one
        // line.
        flusso.write((oggetto.toString() + "\n").toByteArray(Charsets.UTF_8))
        flusso.flush()
    }

    /**
     * Legge una riga JSON (fino a "\n", escluso). Restituisce null a fine
     * flusso, su riga oltre la soglia di sicurezza, o se la riga non e' un
     * JSON valido, senza propagare eccezioni di parsing al chiamante.
     */
    fun leggiRigafnz(flusso: InputStream): JSONObject? {
        // Bytes are collected first and decoded once, so multibyte UTF-8 characters are never
        // split.
        val buffer = ByteArrayOutputStream()
        var letto: Int
        var lunghezza = 0
        while (true) {
            letto = flusso.read()
            // End of stream in the middle of a line also returns null, and the partial line is
            // dropped.
            if (letto == -1) return null                      // fine flusso
            if (letto == '\n'.code) break
            buffer.write(letto)
            lunghezza++
            if (lunghezza > lunghezzamassimariga) return null
        }
        return try {
            JSONObject(buffer.toString(Charsets.UTF_8.name()))
        } catch (e: Exception) {
            null
        }
    }

    /** Codifica la chiave pubblica in base64 senza a capo. */
    fun codificaChiavePubblicafnz(chiave: PublicKey): String {
        // `encoded` is the X.509 form that decodificaChiavePubblicafnz expects.
        return Base64.encodeToString(chiave.encoded, Base64.NO_WRAP)
    }

    /** Decodifica la chiave pubblica X25519 ricevuta in base64. */
    fun decodificaChiavePubblicafnz(testoBase64: String): PublicKey {
        // Invalid base64 or key bytes make this throw, so callers must handle the exception.
        val bytechiave = Base64.decode(testoBase64, Base64.NO_WRAP)
        return KeyFactory.getInstance("X25519").generatePublic(X509EncodedKeySpec(bytechiave))
    }

    /**
     * Riempie l'array per intero, come DataInputStream.readFully; false se il
     * flusso finisce prima.
     */
    fun leggiCompletofnz(flusso: InputStream, destinazione: ByteArray): Boolean {
        var letto = 0
        while (letto < destinazione.size) {
            // read may return fewer bytes than asked, hence the loop. An empty array returns true
            // at once.
            val n = flusso.read(destinazione, letto, destinazione.size - letto)
            if (n == -1) return false
            letto += n
        }
        return true
    }
}
