/*
 * Checks that IptvSecureStorage keeps one encrypted string in iptv-access.bin across separate
 * instances and clears it. It also checks that a file with altered bytes throws instead of
 * loading, and that a file holding only a 12-byte IV loads as null.
 */
package com.privomex.pro.data.iptv

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import javax.crypto.AEADBadTagException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IptvSecureStorageTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * This is the path the storage writes to; the second test edits its bytes directly.
     */
    private val file = File(context.filesDir, "iptv-access.bin")

    @Test
    fun roundTripAcrossInstancesAndClear() {
        // A new instance is used for every step, so each value read back must come from the file,
        // not from memory.
        assertNull(IptvSecureStorage(context).load())
        IptvSecureStorage(context).save("""{"user":"ana","pass":"segredo"}""")
        assertEquals("""{"user":"ana","pass":"segredo"}""", IptvSecureStorage(context).load())
        IptvSecureStorage(context).clear()
        assertNull(IptvSecureStorage(context).load())
    }

    @Test
    fun tamperedOrTruncatedFile() {
        val storage = IptvSecureStorage(context)
        storage.save("acesso")
        val bytes = file.readBytes()
        // Flips the lowest bit of the last byte, which the AEAD check covers, so decryption fails
        // authentication instead of returning changed text.
        bytes[bytes.size - 1] = (bytes[bytes.size - 1].toInt() xor 1).toByte()
        file.writeBytes(bytes)
        assertThrows(AEADBadTagException::class.java) { storage.load() }

        // Twelve zero bytes are an IV with no ciphertext or tag after it.
        file.writeBytes(ByteArray(12))
        assertNull("an IV alone holds nothing", storage.load())
    }
}
