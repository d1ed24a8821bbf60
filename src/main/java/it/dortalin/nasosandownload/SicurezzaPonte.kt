package it.dortalin.nasosandownload

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

// ===========================================================================================
// SICUREZZA DEL PONTE
//
// Operazioni crittografiche del canale sicuro, tutte con le API standard di Java:
//
//   scambio chiavi : X25519 (ECDH); il segreto condiviso non si trasmette.
//   conferma PIN   : HMAC-SHA256 del segreto condiviso con chiave = password (64 byte a
//                    zero se la password e vuota).
//   protezione dati: AES-256-GCM, chiave di sessione derivata con HKDF dal segreto
//                    condiviso.
//
// Blocco cifrato: [ nonce 12B | ciphertext + tag GCM 16B ].
// ===========================================================================================
object SicurezzaPonte {

    /**
     * HKDF-Expand info string. Changing it changes every session key, so both ends must use the
     * same value.
     */
    private const val infoponte = "DortaLinUploadPonte AES-256-GCM v1"

    /** Coppia X25519 effimera per una connessione al ponte. */
    fun generaCoppiaChiavi(): KeyPair = KeyPairGenerator.getInstance("X25519").generateKeyPair()

    /** Segreto condiviso X25519 tra la chiave privata locale e quella remota. */
    fun calcolaSegretoCondiviso(privLocale: PrivateKey, pubRemota: PublicKey): ByteArray {
        val ka = KeyAgreement.getInstance("X25519")
        ka.init(privLocale)
        // true marks the last phase, since X25519 agreement has only two parties.
        ka.doPhase(pubRemota, true)
        return ka.generateSecret()
    }

    // Valore di conferma del segreto condiviso legato alla password.
    fun confermaChiavefnz(segretoCondiviso: ByteArray, password: String): ByteArray =
        calcolaConfermaChiave(segretoCondiviso, password)

    // HMAC-SHA256 del segreto condiviso con chiave = password (64 byte a zero se vuota).
    private fun calcolaConfermaChiave(segretoCondiviso: ByteArray, password: String): ByteArray {
        val chiave = if (password.isEmpty()) ByteArray(64) else password.toByteArray(Charsets.UTF_8)
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(chiave, "HmacSHA256"))
        return mac.doFinal(segretoCondiviso)
    }

    // Confronto in tempo costante col valore di conferma ricevuto (digest fisso 32B).
    fun verificaConfermaChiave(segretoCondiviso: ByteArray, password: String, confermaRicevuta: ByteArray): Boolean =
        MessageDigest.isEqual(calcolaConfermaChiave(segretoCondiviso, password), confermaRicevuta)

    // Deriva la chiave AES-256 di sessione dal segreto condiviso (HKDF, info dedicata).
    fun derivaChiaveSessionefnz(segretoCondiviso: ByteArray): ByteArray {
        // HKDF-Extract con salt a zeri + HKDF-Expand (un solo blocco)
        val salt = ByteArray(32)
        // Extract step: PRK = HMAC-SHA256(salt, shared secret), which is 32 bytes.
        val prk = Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(salt, "HmacSHA256")); doFinal(segretoCondiviso)
        }
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        // Expand step: T(1) = HMAC(PRK, info || 0x01). One 32-byte block equals the AES-256 key
        // length, so no further blocks are needed.
        mac.update(infoponte.toByteArray(Charsets.UTF_8)); mac.update(1)
        return mac.doFinal()                       // 32 byte = AES-256
    }

    // Decifra un blocco dati proveniente da un canale dati della sessione
    fun decifraBlocco(datiCifrati: ByteArray, chiaveSessione: ByteArray): ByteArray {
        // Input shorter than 12 bytes makes copyOfRange throw. GCM requires a nonce that is unique
        // for each block under one session key.
        val nonce = datiCifrati.copyOfRange(0, 12)
        val corpo = datiCifrati.copyOfRange(12, datiCifrati.size)
        val cifrario = Cipher.getInstance("AES/GCM/NoPadding")
        // With a 128-bit tag, doFinal throws AEADBadTagException and returns no plaintext if the
        // data, tag or key do not match.
        cifrario.init(Cipher.DECRYPT_MODE, SecretKeySpec(chiaveSessione, "AES"), GCMParameterSpec(128, nonce))
        return cifrario.doFinal(corpo)
    }
}
