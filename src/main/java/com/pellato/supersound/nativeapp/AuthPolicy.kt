/*
 * Checks an auth form for login, register or reset and builds the request path and fields to send;
 * any failed check throws IllegalArgumentException with its message.
 */
package com.pellato.supersound.nativeapp

object AuthPolicy {
    const val privacyURL = "https://oss.example/privacy-policy.html"
    const val consentRequired = "请先阅读并同意用户协议和隐私政策"
    fun submission(mode: String, email: String, password: String, name: String, accepted: Boolean, locale: String): AuthSubmission {
        require(mode in setOf("login", "register", "reset"))
        require(mode == "reset" || accepted) { consentRequired }
        val addr = email.trim()
        require(addr.matches(Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$"))) { "请输入有效邮箱" }
        require(mode == "reset" || password.isNotBlank()) { "请输入密码" }
        // Register only: a blank trimmed name or a password under ten characters fails.
        require(mode != "register" || (name.trim().isNotEmpty() && password.length >= 10)) { "请输入昵称，并设置至少10位密码" }
        val fields = mutableMapOf("email" to addr, "locale" to locale).apply {
            if (mode != "reset") put("password", password)
            if (mode == "register") put("displayName", name.trim())
        }
        // Reset sends only email and locale, to its own path; login posts to /auth/login.
        return AuthSubmission(if (mode == "reset") "/account/password/request" else "/auth/$mode", fields)
    }
}
