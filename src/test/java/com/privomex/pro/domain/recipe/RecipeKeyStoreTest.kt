/*
 * Exercises RecipeKeyStore against a test AndroidKeyStore provider. It refuses to decrypt before
 * any device key exists, and it publishes a stable public key. After publishing, no entry is left
 * under the "lux-recipe-device-v1" alias. Finally, it unwraps an AES key that was wrapped with the
 * published RSA key the way a server would.
 */
package com.privomex.pro.domain.recipe

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.security.Security
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import keystore.AndroidKeyStoreProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecipeKeyStoreTest {
    @Test
    fun deviceKeyIsMadeOnceReplacesTheLegacyKeyAndUnwrapsTheServersAesKey() {
        // Registers the provider so the "AndroidKeyStore" lookups below work on the JVM.
        Security.addProvider(AndroidKeyStoreProvider())
        // With no device key yet, the call throws IllegalStateException carrying the message
        // checked next.
        val refused = assertThrows(IllegalStateException::class.java) { RecipeKeyStore.decryptAesKey(ByteArray(256)) }
        assertEquals("A chave de receita do aparelho não está disponível.", refused.message)

        KeyPairGenerator.getInstance("RSA", "AndroidKeyStore").apply {
            // A 1024-bit RSA decrypt key placed under that alias before anything is published.
            initialize(KeyGenParameterSpec.Builder("lux-recipe-device-v1", KeyProperties.PURPOSE_DECRYPT).setKeySize(1024).build())
        }.generateKeyPair()
        val published = RecipeKeyStore.publicKeyBase64()
        // A second call returns the same key, so it is made only once.
        assertEquals(published, RecipeKeyStore.publicKeyBase64())
        // After publishing, the entry under that alias is gone.
        assertNull(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.getEntry("lux-recipe-device-v1", null))

        val aesKey = ByteArray(32).also { SecureRandom().nextBytes(it) }
        // The published string is Base64 of an X.509 SubjectPublicKeyInfo encoding, decoded the
        // way a server would.
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(published)))
        // RSA-OAEP with SHA-1 and MGF1 padding, which decryptAesKey must accept, and the 32 random
        // bytes must come back unchanged.
        val wrapped = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding").apply {
            init(Cipher.ENCRYPT_MODE, publicKey)
        }.doFinal(aesKey)
        assertArrayEquals(aesKey, RecipeKeyStore.decryptAesKey(wrapped))
    }
}
