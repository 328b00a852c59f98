/*
 * Checks previewRelease against manifests built from one valid base. An update is offered only
 * when it is newer than the installed version code. A wrong package, channel, signer, digest or
 * download address throws IllegalArgumentException with a message for the user.
 */
package com.pellato.supersound.nativeapp

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class UpdateRulesTest {
    private val signer = "ab".repeat(32)
    private val apk = "https://updates.example/downloads/supersound/native-overseas/supersound-243.apk"

    private fun read(key: String, value: Any): PreviewRelease? {
        val manifest = JSONObject().put("channel", "native-overseas").put("packageName", "com.pellato.supersound")
            .put("versionCode", 243).put("versionName", "1.0.6").put("downloadUrl", apk).put("size", 5000)
            .put("sha256", "0f".repeat(32)).put("signingCertificateSha256", signer).put(key, value)
        // The installed version is 242 against the manifest's 243, with the expected signer,
        // origin and channel.
        return previewRelease(manifest, 242, signer, "https://updates.example", UpdateChannel.OVERSEAS)
    }

    private fun refusal(key: String, value: Any) = assertThrows(IllegalArgumentException::class.java) { read(key, value) }.message

    @Test
    fun onlyANewerReleaseIsOffered() {
        // The signer comparison ignores letter case.
        assertEquals(PreviewRelease(243, "1.0.6", apk, 5000, "0f".repeat(32)), read("signingCertificateSha256", signer.uppercase()))
        // An equal version code gives null, not an exception.
        assertNull(read("versionCode", 242))
    }

    @Test
    fun anotherAppChannelOrSignerIsRefused() {
        assertEquals("升级渠道或应用身份不匹配", refusal("packageName", "com.pellato.supersound.nativepreview"))
        assertEquals("升级渠道或应用身份不匹配", refusal("channel", "native-preview"))
        assertEquals("升级签名与当前应用不一致", refusal("signingCertificateSha256", "cd".repeat(32)))
        assertEquals("升级文件摘要无效", refusal("sha256", "0f"))
    }

    @Test
    fun theApkMustLieInTheChannelOnTheSameHost() {
        // Each address breaks one rule: another host, plain http, user info, another channel's
        // path, or a dot-dot step out of the channel. The URL is the assertion's failure message.
        listOf(
            "https://downloads.example/downloads/supersound/native-overseas/a.apk",
            "http://updates.example/downloads/supersound/native-overseas/a.apk",
            "https://x@updates.example/downloads/supersound/native-overseas/a.apk",
            "/downloads/supersound/native-preview/a.apk",
            "/downloads/supersound/native-overseas/../native-preview/a.apk",
        ).forEach { assertEquals(it, "下载地址不属于原生渠道", refusal("downloadUrl", it)) }
    }
}
