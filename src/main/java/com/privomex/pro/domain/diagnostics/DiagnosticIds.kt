/*
 * Creates random 32-byte report keys, derives a report id from a key as a lowercase SHA-256 hex
 * digest, and converts keys to and from unpadded base64url text. A newKey result encodes through
 * base64Url to 43 characters, which canonicalKey accepts. Decoding that text gives back the bytes
 * that reportId needs. Both validators accept exactly 64 lowercase hex characters, the form that
 * sha256Hex produces.
 */
package com.privomex.pro.domain.diagnostics

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.security.SecureRandom

internal object DiagnosticIds {
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"
    const val DOMAIN = "lux-diagnostic-report-v1"
    private val reportIdPattern = Regex("^[0-9a-f]{64}$")
    private val sha256Pattern = Regex("^[0-9a-f]{64}$")
    private val secureRandom = SecureRandom()

    /**
     * Each call draws fresh bytes from one shared SecureRandom, and the size matches the 32 bytes
     * that reportId requires.
     */
    fun newKey(): ByteArray = ByteArray(32).also(secureRandom::nextBytes)

    // SHA-256 over the domain string, a zero separator byte and the key.
    fun reportId(key: ByteArray): String {
        // Any other length throws IllegalArgumentException before hashing.
        require(key.size == 32) { "report key must be 32 bytes" }
        return sha256Hex(DOMAIN.toByteArray(Charsets.UTF_8) + byteArrayOf(0) + key)
    }

    fun sha256Hex(value: ByteArray): String =
        hex(MessageDigest.getInstance("SHA-256").digest(value))

    fun sha256Hex(value: String): String =
        sha256Hex(value.toByteArray(Charsets.UTF_8))

    /**
     * Writes two lowercase digits per byte, high nibble first; masking with 0xff turns a signed
     * byte such as -1 into 255, which gives "ff".
     */
    fun hex(value: ByteArray): String {
        val result = CharArray(value.size * 2)
        value.forEachIndexed { index, item ->
            val byte = item.toInt() and 0xff
            result[index * 2] = "0123456789abcdef"[byte ushr 4]
            result[index * 2 + 1] = "0123456789abcdef"[byte and 0x0f]
        }
        return String(result)
    }

    fun isReportId(value: String?): Boolean = value != null && reportIdPattern.matches(value)

    fun isSha256(value: String?): Boolean = value != null && sha256Pattern.matches(value)

    fun base64Url(value: ByteArray): String {
        // Capacity is the unpadded length rounded up, so 32 bytes give 130 / 3 = 43.
        val output = StringBuilder(((value.size * 4) + 2) / 3)
        var index = 0
        while (index + 3 <= value.size) {
            val chunk = ((value[index].toInt() and 0xff) shl 16) or
                ((value[index + 1].toInt() and 0xff) shl 8) or
                (value[index + 2].toInt() and 0xff)
            output.append(ALPHABET[(chunk ushr 18) and 0x3f])
            output.append(ALPHABET[(chunk ushr 12) and 0x3f])
            output.append(ALPHABET[(chunk ushr 6) and 0x3f])
            output.append(ALPHABET[chunk and 0x3f])
            index += 3
        }
        // No '=' padding is written: one leftover byte yields two characters and two yield three,
        // so 32 bytes end as 40 + 3 = 43.
        when (value.size - index) {
            1 -> {
                val first = (value[index].toInt() and 0xff) shl 16
                output.append(ALPHABET[(first ushr 18) and 0x3f])
                output.append(ALPHABET[(first ushr 12) and 0x3f])
            }

            2 -> {
                val chunk = ((value[index].toInt() and 0xff) shl 16) or
                    ((value[index + 1].toInt() and 0xff) shl 8)
                output.append(ALPHABET[(chunk ushr 18) and 0x3f])
                output.append(ALPHABET[(chunk ushr 12) and 0x3f])
                output.append(ALPHABET[(chunk ushr 6) and 0x3f])
            }
        }
        return output.toString()
    }

    fun base64UrlDecode(value: String): ByteArray? {
        // A lone trailing character carries only 6 bits, too few for a byte, so lengths such as 5
        // are rejected along with empty input.
        if (value.isEmpty() || value.length % 4 == 1) return null
        val output = ByteArrayOutputStream(value.length * 3 / 4)
        var index = 0
        while (index + 4 <= value.length) {
            val a = decode(value[index])
            val b = decode(value[index + 1])
            val c = decode(value[index + 2])
            val d = decode(value[index + 3])
            // Any character outside the alphabet makes the whole result null instead of returning
            // partial bytes.
            if (a < 0 || b < 0 || c < 0 || d < 0) return null
            val chunk = (a shl 18) or (b shl 12) or (c shl 6) or d
            output.write((chunk ushr 16) and 0xff)
            output.write((chunk ushr 8) and 0xff)
            output.write(chunk and 0xff)
            index += 4
        }
        // Two or three leftover characters give one or two bytes, and their unused low bits are
        // dropped without a check.
        when (value.length - index) {
            2 -> {
                val a = decode(value[index])
                val b = decode(value[index + 1])
                if (a < 0 || b < 0) return null
                output.write((((a shl 18) or (b shl 12)) ushr 16) and 0xff)
            }

            3 -> {
                val a = decode(value[index])
                val b = decode(value[index + 1])
                val c = decode(value[index + 2])
                if (a < 0 || b < 0 || c < 0) return null
                val chunk = (a shl 18) or (b shl 12) or (c shl 6)
                output.write((chunk ushr 16) and 0xff)
                output.write((chunk ushr 8) and 0xff)
            }
        }
        return output.toByteArray()
    }

    fun canonicalKey(value: String?): String? {
        // 43 is the unpadded base64url length of 32 bytes.
        if (value == null || value.length != 43) return null
        val decoded = base64UrlDecode(value) ?: return null
        // Re-encoding rejects text whose last character has nonzero low bits, because such text
        // decodes to the same bytes as the canonical form.
        return if (decoded.size == 32 && base64Url(decoded) == value) value else null
    }

    // Maps a base64url character to its 6-bit value, or -1 if it is not in the alphabet.
    private fun decode(c: Char): Int =
        when (c) {
            in 'A'..'Z' -> c - 'A'
            in 'a'..'z' -> c - 'a' + 26
            in '0'..'9' -> c - '0' + 52
            '-' -> 62
            '_' -> 63
            else -> -1
        }
}
