/*
 * Keeps an RSA key pair in the Android keystore. Its public half is exported as Base64, and its
 * private half unwraps AES keys sent encrypted under it. Only publicKeyBase64 creates the pair, so
 * decryptAesKey fails until the public key has been requested once. Both entry points are
 * synchronized on the object.
 */
package com.privomex.pro.domain.recipe

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import javax.crypto.Cipher

object RecipeKeyStore {
    private const val PROVIDER = "AndroidKeyStore"
    private const val ALIAS = "lux-recipe-device-v2"
    private const val LEGACY_ALIAS = "lux-recipe-device-v1"

    @Synchronized
    fun publicKeyBase64(): String =
        Base64.encodeToString(keyPair().public.encoded, Base64.NO_WRAP)

    @Synchronized
    fun decryptAesKey(wrapped: ByteArray): ByteArray {
        val privateKey = privateKey() ?: error("A chave de receita do aparelho não está disponível.")
        // This transformation has to match the OAEP padding and SHA-1 digest set at generation, or
        // the keystore refuses the key.
        val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding")
        cipher.init(Cipher.DECRYPT_MODE, privateKey)
        return cipher.doFinal(wrapped)
    }

    private fun privateKey(): PrivateKey? {
        // Any keystore failure is treated as a missing key.
        val entry = runCatching {
            val store = KeyStore.getInstance(PROVIDER).apply { load(null) }
            store.getEntry(ALIAS, null) as? KeyStore.PrivateKeyEntry
        }.getOrNull() ?: return null
        return entry.privateKey
    }

    private fun keyPair(): KeyPair {
        val store = KeyStore.getInstance(PROVIDER).apply { load(null) }
        val existing = runCatching {
            store.getEntry(ALIAS, null) as? KeyStore.PrivateKeyEntry
        }.getOrNull()
        // Reusing the stored entry keeps the published public key the same across calls.
        if (existing != null) return KeyPair(existing.certificate.publicKey, existing.privateKey)
        // Drop the key stored under the older alias before generating a new one.
        runCatching { store.deleteEntry(LEGACY_ALIAS) }
        // With the keystore provider, generating the pair also stores it under ALIAS, which is how
        // later lookups find it.
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, PROVIDER)
        generator.initialize(
            KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(2048)
                .setDigests(KeyProperties.DIGEST_SHA1)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                .setUserAuthenticationRequired(false)
                .build(),
        )
        return generator.generateKeyPair()
    }
}
