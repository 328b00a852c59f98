package com.pellato.supersound.standin

import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/**
 * The backend stand-in's voice-pack host: cdn.example/downloads/voice-packs/<modelId>/<file>, the
 * address SuperSoundBundledStore downloads a bundled speech pack from when the phone has no system
 * voice for a language. It serves the files in stubs/voice-packs/, whose sizes and SHA-256 the
 * manifests under src/main/assets/offline-tts/ give. They are stand-in bytes, not models: the
 * sherpa-onnx stand-in reads no model file, it only needs the app to have verified them.
 */
object VoicePacks {
    const val HOST = "cdn.example"
    private const val FOLDER = "/downloads/voice-packs/"
    private val root = File("stubs/voice-packs")

    fun handle(request: RecordedRequest, path: String): MockResponse? {
        if (request.getHeader("Host")?.substringBefore(':') != HOST || !path.startsWith(FOLDER)) return null
        val (model, name) = path.removePrefix(FOLDER).split('/').takeIf { it.size == 2 } ?: return Exchange.fail(404, "NOT_FOUND", "Not found")
        // Only names the folder holds, so no path reaches outside it.
        val file = root.listFiles()?.firstOrNull { it.name == model }?.listFiles()?.firstOrNull { it.name == name }
            ?: return Exchange.fail(404, "NOT_FOUND", "Not found")
        return MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(Buffer().write(file.readBytes()))
    }
}
