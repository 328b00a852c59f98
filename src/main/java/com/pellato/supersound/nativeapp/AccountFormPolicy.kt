package com.pellato.supersound.nativeapp

import java.util.Locale

object AccountFormPolicy {
    /**
     * 规范化并校验邮箱。
     * @param value 任意大小写与首尾空白的邮箱输入
     * @return 去除首尾空白后的小写邮箱
     * @throws IllegalArgumentException 长度或基本格式无效
     */
    fun email(value: String): String {
        // The root locale keeps lowercasing the same whatever the device language is.
        val normalized = value.trim().lowercase(Locale.ROOT)
        // The 254 cap applies to the normalized address. The pattern only requires one @, a dot
        // after it and no whitespace.
        require(normalized.length <= 254 && Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$").matches(normalized)) {
            "请输入有效邮箱"
        }
        return normalized
    }

    /**
     * 校验密码长度、首尾空格和确认值。
     * @param value 新密码
     * @param confirmation 密码确认值
     * @throws IllegalArgumentException 密码或确认值无效
     */
    fun password(value: String, confirmation: String) {
        // The 72 limit counts UTF-8 bytes, not characters. Ten 3-byte characters pass at 30 bytes,
        // and 25 such characters fail at 75.
        val bytes = value.toByteArray(Charsets.UTF_8).size
        require(value.length >= 10 && bytes <= 72) { "密码至少10位且不超过72字节" }
        // Surrounding spaces are rejected rather than trimmed, so the submitted password is
        // exactly what was typed.
        require(value == value.trim()) { "密码首尾不能包含空格" }
        require(value == confirmation) { "两次输入的密码不一致" }
    }

    /**
     * 构造邮箱认证提交，认证模式决定API路径。
     * @param mode 认证模式：register或password
     * @param valueEmail 用户输入的邮箱
     * @param code 6位邮箱验证码
     * @param requestId 发送验证码时得到的请求ID
     * @param requestedEmail 实际收到验证码的邮箱
     * @param valuePassword 新密码
     * @param confirmation 密码确认值
     * @param accepted 注册协议确认状态
     * @param locale 语言标识
     * @return 规范化后的API路径和载荷
     * @throws IllegalArgumentException 协议、字段或认证模式无效
     */
    fun submission(
        mode: String,
        valueEmail: String,
        code: String,
        requestId: String,
        requestedEmail: String,
        valuePassword: String,
        confirmation: String,
        accepted: Boolean,
        locale: String
    ): AuthSubmission {
        require(mode in setOf("register", "password"))
        // Agreement is required only for register mode. Password mode skips it.
        require(mode == "password" || accepted) { AuthPolicy.consentRequired }
        val normalizedEmail = email(valueEmail)
        password(valuePassword, confirmation)
        // The code must belong to this same address. requestedEmail is compared as given, without
        // normalizing it.
        require(Regex("^[0-9]{6}$").matches(code) && requestId.isNotBlank() && requestedEmail == normalizedEmail) { "请获取并输入6位邮箱验证码" }
        val endpoint = if (mode == "register") "register" else "password"
        val payload = mutableMapOf<String, String>(
            "email" to normalizedEmail,
            "code" to code,
            "requestId" to requestId,
            "password" to valuePassword,
            "confirmation" to confirmation,
            "locale" to locale
        )
        // Registration carries the agreement, as the code request did.
        if (mode == "register") payload["accepted"] = "true"
        // The path is always /account/native/register or /account/native/password.
        return AuthSubmission("/account/native/$endpoint", payload)
    }

    /**
     * 规范化昵称。
     * @param value 用户输入
     * @return 去除首尾空白后的昵称
     * @throws IllegalArgumentException 为空、超长或包含换行
     */
    fun nickname(value: String): String {
        val normalized = value.trim()
        require(normalized.isNotEmpty() && normalized.codePointCount(0, normalized.length) <= 50 && !normalized.any { it == '\n' || it == '\r' }) { "昵称为1至50个字符" }
        return normalized
    }
}
