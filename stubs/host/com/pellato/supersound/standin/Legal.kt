package com.pellato.supersound.standin

import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject

/**
 * The backend stand-in's legal documents: the privacy policy and the terms, published per locale.
 * A locale it has no text for gets the Chinese one, labelled as such, as a service with a default
 * language would answer.
 */
object Legal {
    private val titles = mapOf(
        "privacy" to mapOf("zh-Hans" to "SuperSound 隐私政策", "en" to "SuperSound Privacy Policy", "vi" to "Chính sách quyền riêng tư SuperSound"),
        "terms" to mapOf("zh-Hans" to "SuperSound 用户协议", "en" to "SuperSound Terms of Service", "vi" to "Điều khoản dịch vụ SuperSound"),
    )
    private val publisher = mapOf(
        "zh-Hans" to "本文本由 SuperSound 服务发布（此处为本机的后端替身）。",
        "en" to "Published by the SuperSound service (here, the local backend stand-in).",
        "vi" to "Được phát hành bởi dịch vụ SuperSound (ở đây là máy chủ thay thế cục bộ).",
    )

    /** The published text of one document, as the service serves it. */
    fun body(kind: String, locale: String) = "${titles.getValue(kind).getValue(locale)}\n\n${publisher.getValue(locale)}"

    fun handle(ex: Exchange): MockResponse? = with(ex) {
        if (!on("GET", "/legal/{}")) return null
        val kind = segment(1)
        if (kind !in titles) return Exchange.fail(404, "NOT_FOUND", "Not found")
        val locale = query("locale")?.takeIf { it in publisher } ?: "zh-Hans"
        Exchange.ok(JSONObject().put("appId", "supersound").put("type", kind).put("locale", locale).put("body", body(kind, locale)))
    }
}
