/*
 * Gets terms or privacy text from the API if the reply matches the request, otherwise from a
 * bundled asset.
 */
package com.pellato.supersound.nativeapp

import android.content.Context
import org.json.JSONObject

// • 从 SuperSound 服务加载 body；网络或载荷错误时回退到语言匹配的本地条款。
fun loadLegalDocumentText(api: Api, kind: String, locale: String, context: Context): String {
    val remote = runCatching {
        api.request("/legal/$kind?locale=$locale") as? JSONObject
    }.getOrNull()?.takeIf {
        it.optString("appId") == "supersound" &&
            it.optString("type") == kind &&
            it.optString("locale") == locale
    }?.opt("body") as? String
    if (!remote.isNullOrBlank() && remote.length <= 20_000) return remote
    // Unknown kinds use privacy-policy; for example, terms with locale vi opens
    // terms-of-service-vi.
    val asset = when (kind) {
        "terms" -> "terms-of-service"
        "privacy" -> "privacy-policy"
        else -> "privacy-policy"
    } + when (locale) {
        "vi" -> "-vi"
        "en" -> ""
        else -> "-zh-Hans"
    }
    return runCatching {
        context.assets.open("Legal/$asset.txt").bufferedReader().use { it.readText() }
    }.getOrDefault("")
}
