package com.privomex.pro.data.iptv

import android.content.Context
import android.util.Base64
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Cifrado simétrico local para los accesos del usuario.
 *
 * AES-GCM. La clave (16 bytes random) se genera la primera vez y vive en
 * SharedPreferences privadas (modo MODE_PRIVATE); el blob cifrado vive en
 * `filesDir/iptv-access.bin`, con el IV de 12 bytes delante del texto cifrado.
 */
class IptvSecureStorage(context: Context) {

    private val file: File = File(context.filesDir, "iptv-access.bin")
    private val key: SecretKey

    init {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val encoded = prefs.getString(KEY_FIELD, null)
        // Losing this stored key makes any existing file undecryptable; a new one replaces it.
        val raw = if (encoded != null) {
            Base64.decode(encoded, Base64.NO_WRAP)
        } else {
            val generated = ByteArray(16).also { SecureRandom().nextBytes(it) }
            prefs.edit()
                .putString(KEY_FIELD, Base64.encodeToString(generated, Base64.NO_WRAP))
                .apply()
            generated
        }
        key = SecretKeySpec(raw, "AES")
    }

    fun save(payload: String) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is given, so each save gets a fresh one, read back from cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val ciphertext = cipher.doFinal(payload.toByteArray(Charsets.UTF_8))
        // Overwrites the whole file on each save.
        file.writeBytes(cipher.iv + ciphertext)
    }

    fun load(): String? {
        if (!file.isFile) return null
        val bytes = file.readBytes()
        // Twelve bytes or fewer is only an IV, with nothing to decrypt.
        if (bytes.size <= 12) return null
        val iv = bytes.copyOfRange(0, 12)
        val ciphertext = bytes.copyOfRange(12, bytes.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // doFinal throws if the tag check fails, e.g. an altered file or a regenerated key.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
        return String(cipher.doFinal(ciphertext), Charsets.UTF_8)
    }

    fun clear() {
        file.delete()
    }

    private companion object {
        const val PREFS = "lux-iptv"
        const val KEY_FIELD = "key"
    }
}
