/*
 * Device and publisher stand-in (not a real release key): the key SuperSound's releases are signed
 * with, made once in the build (keytool, target/stand-in-update/release.p12). Robolectric installs
 * the app without a signer, so installOn gives the installed app this certificate, as a phone holds
 * it for an installed APK; the update stand-in signs the APK it serves with the same key.
 */
package com.pellato.supersound.standin

import android.content.Context
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.android.apksig.ApkSigner
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.cert.X509Certificate
import org.robolectric.Shadows.shadowOf

object ReleaseSigning {
    val folder: File get() = File(System.getProperty("standin.update"))
    private val store by lazy {
        KeyStore.getInstance("PKCS12").apply { File(folder, "release.p12").inputStream().use { load(it, "changeit".toCharArray()) } }
    }
    val certificate: X509Certificate get() = store.getCertificate("release") as X509Certificate

    /** The certificate's SHA-256 in lowercase hex, as the app and an update manifest write it. */
    val digest: String get() = MessageDigest.getInstance("SHA-256").digest(certificate.encoded).joinToString("") { "%02x".format(it) }

    fun installOn(context: Context) {
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo =
            SigningInfo(3, listOf(Signature(certificate.encoded)), listOf(certificate.publicKey), null)
    }

    /** Signs with APK Signature Scheme v2 and v3, which Android requires from target SDK 30. */
    fun sign(input: File, output: File) {
        val key = ApkSigner.SignerConfig.Builder("release", store.getKey("release", "changeit".toCharArray()) as PrivateKey, listOf(certificate)).build()
        ApkSigner.Builder(listOf(key)).setInputApk(input).setOutputApk(output).build().sign()
    }
}
