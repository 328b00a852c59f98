/*
 * Validates server-supplied addresses and session preconditions. Realtime socket addresses must
 * stay on the base origin and under its path, and are then switched to ws or wss. Media addresses
 * may also be absolute HTTPS links on other hosts. Failed checks throw IllegalArgumentException
 * from require.
 */
package com.pellato.supersound.nativeapp

import java.net.URI

object NativePolicy {
    /**
     * A null saved value never matches.
     */
    fun sameSessionEnvironment(saved: String?, current: String) =
        saved != null && saved.trimEnd(*charArrayOf()) == current.trimEnd(*charArrayOf())
    fun requireLogin(token: String) { require(token.isNotBlank()) { "" } }
    fun requireChat(token: String, speakerReady: Boolean) { requireLogin(token); require(speakerReady) { "普通 AI 对话需要当前连接音箱" } }

    fun socketUrl(base: String, relative: String, allowLoopback: Boolean = false): String {
        val root = URI(base); val url = URI(base.trimEnd(*charArrayOf()) + "/").resolve(relative)
        // Plain http is accepted only when the caller opts in and the base host is empty or
        // localhost.
        val sameLoopback = allowLoopback && root.scheme == "http" && root.host in setOf("", "localhost") && url.scheme == "http"
        require(((root.scheme == "https" && url.scheme == "https") || sameLoopback) && root.host == url.host && root.port == url.port) { "实时地址必须使用同源 HTTPS" }
        require(url.path.startsWith(root.path.trimEnd(*charArrayOf()) + "/")) { "实时地址超出应用接口范围" }
        require(url.userInfo == null && url.fragment == null) { "实时地址无效" }
        // Example: base path /api with relative ws/x resolves to /api/ws/x, which passes the /api/
        // prefix check, and the https prefix becomes wss.
        return if (sameLoopback) "ws" + url.toString().removePrefix("http") else "wss" + url.toString().removePrefix("https")
    }
    fun mediaUrl(base: String, path: String, allowLoopback: Boolean = false): String {
        val root = URI(base)
        // Paths under /syvoza/ are rebuilt on the base authority, keeping the base path before
        // /syvoza/app, so base path /p/syvoza/app/v1 plus /syvoza/a.mp3 gives /p/syvoza/a.mp3.
        val url = if (path.startsWith("/syvoza/")) URI(root.scheme + "://" + root.rawAuthority + root.path.substringBefore("/syvoza/app") + path) else URI(base.trimEnd(*charArrayOf()) + "/").resolve(path)
        val sameLoopback = allowLoopback && url.scheme == "http" && url.host in setOf("", "localhost")
        require((url.scheme == "https" || sameLoopback) && (URI(path).isAbsolute || (root.host == url.host && root.port == url.port)) && url.userInfo == null && url.fragment == null && url.host != null) { "媒体地址必须使用 HTTPS" }
        return url.toString()
    }
}
