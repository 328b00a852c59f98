package com.pellato.supersound.standin

import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

/**
 * One request to the backend stand-in: the route path (below the app's API root), its JSON body,
 * and the signed-in account when the request carries a live session token.
 */
class Exchange(val request: RecordedRequest, val path: String) {
    val method: String = request.method.orEmpty()
    val url: HttpUrl = request.requestUrl!!
    val body: JSONObject by lazy { request.body.clone().readUtf8().takeIf(String::isNotBlank)?.let(::JSONObject) ?: JSONObject() }
    val token: String = request.getHeader("X-Syvoza-App-Token").orEmpty()
    val account: Accounts.Account? get() = Accounts.session(token)

    fun query(name: String): String? = url.queryParameter(name)

    /** A route, as in `on("POST", "/auth/login")`; `{}` in the pattern matches one path segment. */
    fun on(method: String, pattern: String): Boolean =
        this.method == method && Regex("^" + Regex.escape(pattern).replace("{}", "\\E[^/]+\\Q") + "$").matches(path)

    fun segment(index: Int): String = path.trim('/').split('/')[index]

    companion object {
        fun ok(data: Any? = JSONObject()): MockResponse = json(200, JSONObject().put("code", 200).put("msg", "ok").put("data", data ?: JSONObject.NULL))

        fun fail(status: Int, errorCode: String, message: String): MockResponse =
            json(status, JSONObject().put("code", status).put("msg", message).put("errorCode", errorCode))

        fun json(status: Int, value: JSONObject): MockResponse = MockResponse().setResponseCode(status)
            .setHeader("Content-Type", "application/json; charset=utf-8").setBody(value.toString())
    }
}
