/*
 * Backend stand-in (not the real service): one small HTTPS server on port 443 of this machine for
 * the hosts the app names. Those names reach it through a hosts file (-Djdk.net.hosts.file=stubs/hosts) and
 * the JVM trusts its certificate (made once in the build) through javax.net.ssl.trustStore, so
 * the app's own OkHttp clients need no change. It keeps what a real service keeps (accounts,
 * sessions, e-mail codes, ...) in memory, answers in the app's envelope {code, msg, data}, and
 * refuses what a real service refuses. One per JVM: start() is idempotent.
 */
package com.pellato.supersound.standin

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

object Backend {
    /** The app's API root (BuildConfig.API_BASE) on service.example. */
    const val API_ROOT = "/api/syvoza/app"

    private var server: MockWebServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File(System.getProperty("standin.keystore")).inputStream().use { keys.load(it, password) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        server = MockWebServer().apply {
            useHttps(tls.socketFactory, false)
            protocols = listOf(Protocol.HTTP_1_1)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse = route(request)
            }
            // Where the hosts file points the app's host names (127.0.0.1 in stubs/hosts).
            start(InetAddress.getByName("service.example"), 443)
        }
        log("listening on https://${InetAddress.getByName("service.example").hostAddress}:443")
    }

    fun log(line: String) = println("[stand-in] $line")

    private fun route(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        log("${request.method} ${request.getHeader("Host")}$path")
        return try {
            // Media paths "/syvoza/media/..." resolve below the API root's parent (NativePolicy.mediaUrl).
            if (path.startsWith("/api/syvoza/media/")) return Content.media(path)
            // Downloads are served outside the API root.
            Updates.handle(request, path)?.let { return it }
            VoicePacks.handle(request, path)?.let { return it }
            Weather.handle(request, path)?.let { return it }
            if (!path.startsWith("$API_ROOT/")) return Exchange.fail(404, "NOT_FOUND", "Not found")
            val exchange = Exchange(request, path.removePrefix(API_ROOT))
            Accounts.handle(exchange)
                ?: Speakers.handle(exchange)
                ?: Content.handle(exchange)
                ?: Legal.handle(exchange)
                ?: Feedback.handle(exchange)
                ?: LearningService.handle(exchange)
                ?: Assistant.handle(exchange)
                ?: Exchange.fail(404, "NOT_FOUND", "Not found")
        } catch (error: Exception) {
            log("failed: $error")
            Exchange.fail(400, "BAD_REQUEST", error.message ?: "请求无效")
        }
    }
}
