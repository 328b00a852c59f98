package com.pellato.supersound.standin

import java.io.File
import java.security.MessageDigest
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject

/**
 * The backend stand-in's update channel on updates.example: the overseas channel's latest.json and
 * the APK it names. The APK is the app one version up (243), packaged by aapt in the build from the
 * app's own manifest and resources, and signed here with the release key; the manifest gives its
 * real size and SHA-256.
 */
object Updates {
    const val HOST = "updates.example"
    const val FOLDER = "/downloads/supersound/native-overseas/"
    private const val APK = "supersound-243.apk"

    private val release: ByteArray by lazy {
        val signed = File(ReleaseSigning.folder, APK)
        ReleaseSigning.sign(File(ReleaseSigning.folder, "supersound-243-unsigned.apk"), signed)
        signed.readBytes()
    }

    /** When true the download host serves the APK with one byte changed, as a broken mirror would. */
    @Volatile var damaged = false

    fun handle(request: RecordedRequest, path: String): MockResponse? {
        if (request.getHeader("Host")?.substringBefore(':') != HOST || !path.startsWith(FOLDER)) return null
        return when (path.removePrefix(FOLDER)) {
            "latest.json" -> Exchange.json(200, manifest())
            APK -> MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                .setBody(Buffer().write(if (damaged) release.copyOf().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() } else release))
            else -> Exchange.fail(404, "NOT_FOUND", "Not found")
        }
    }

    private fun manifest() = JSONObject()
        .put("channel", "native-overseas")
        .put("packageName", "com.pellato.supersound")
        .put("versionCode", 243)
        .put("versionName", "1.0.6")
        .put("downloadUrl", "https://$HOST$FOLDER$APK")
        .put("size", release.size)
        .put("sha256", MessageDigest.getInstance("SHA-256").digest(release).joinToString("") { "%02x".format(it) })
        .put("signingCertificateSha256", ReleaseSigning.digest)
}
