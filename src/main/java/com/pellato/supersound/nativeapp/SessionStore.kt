/*
 * Persists a session token encrypted with an AES-GCM key held in the Android keystore, bound to
 * the endpoint it was issued for. write encrypts with the endpoint as associated data and stores
 * "iv:ciphertext" in Base64 next to the endpoint. read returns the token only when the endpoint
 * check passes and decryption succeeds. Otherwise it wipes the stored values and returns an empty
 * string.
 */
package com.pellato.supersound.nativeapp

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("native-secure-session", Context.MODE_PRIVATE)
    private val alias = "supersound.native.session"

    /**
     * Reuses the key under the alias if one exists, so tokens written earlier stay decryptable.
     * Otherwise it creates a GCM key with no padding.
     */
    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build()
        generator.init(spec)
        return generator.generateKey()
    }

    fun read(endpoint: String): String = try {
        // When NativePolicy.sameSessionEnvironment rejects the stored endpoint (null if nothing
        // was written), the saved token is discarded.
        if (!NativePolicy.sameSessionEnvironment(prefs.getString("endpoint", null), endpoint)) { clear(); ""
        } else {
        val value = prefs.getString("encrypted", null) ?: return ""
        // The stored value has the form Base64 IV, a colon, then Base64 ciphertext with its tag.
        val parts = value.split(":")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            key(),
            GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP))
        )
        // The associated data must equal what write used. A different endpoint fails the GCM tag
        // check and falls into the catch.
        cipher.updateAAD(endpoint.trimEnd(*charArrayOf()).toByteArray())
        String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)))
        }
    } catch (_: Exception) {
        clear()
        ""
    }

    fun write(token: String, endpoint: String) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is supplied here, so the cipher generates one, which is then read back from
        // cipher.iv for storage.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        cipher.updateAAD(endpoint.trimEnd(*charArrayOf()).toByteArray())
        prefs.edit().putString("endpoint", endpoint.trimEnd(*charArrayOf())).putString(
            "encrypted",
            "${Base64.encodeToString(cipher.iv, Base64.NO_WRAP)}:${
                Base64.encodeToString(
                    cipher.doFinal(token.toByteArray()),
                    Base64.NO_WRAP
                )
            }"
        ).apply()
    }

    /**
     * Removes both stored entries asynchronously. The keystore key itself is kept.
     */
    fun clear() = prefs.edit().clear().apply()
}
