/*
 * Answers the account routes from in-memory state: handle matches method and path on an Exchange
 * and returns a MockResponse, or null for a route it does not serve. Accounts, session tokens and
 * codes are process-wide, and nothing in this object clears them between tests. A code is issued
 * by sendCode and spent once by useCode, with the same requestId, address, purpose and value,
 * within 600 seconds. A second request for the same address and purpose within 60 seconds is
 * refused. A password or e-mail change, or a deletion, removes every session of that account.
 */
package com.pellato.supersound.standin

import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

/**
 * The backend stand-in's accounts: salted PBKDF2 password hashes, session tokens, and six-digit
 * e-mail codes. Codes are "mailed" by printing them to the log and keeping them in the mailbox, as
 * an inbox would hold them.
 */
object Accounts {
    class Account(val id: String, var email: String, var displayName: String, var salt: ByteArray, var hash: ByteArray)
    class Code(val requestId: String, val email: String, val purpose: String, val value: String, val sentAt: Long, val accountId: String?, var used: Boolean = false)
    class Mail(val to: String, val text: String, val code: String)

    private const val RETRY_SECONDS = 60L
    private const val EXPIRES_SECONDS = 600L
    private val random = SecureRandom()
    private val accounts = ConcurrentHashMap<String, Account>()
    private val sessions = ConcurrentHashMap<String, String>()
    private val codes = mutableListOf<Code>()
    val mailbox: MutableList<Mail> = java.util.Collections.synchronizedList(mutableListOf<Mail>())

    fun session(token: String): Account? = sessions[token]?.let(accounts::get)

    /** The newest code mailed to this address, as its owner would read it. */
    fun latestCode(email: String): String? = mailbox.lastOrNull { it.to == email.trim().lowercase(Locale.ROOT) }?.code

    fun user(account: Account) = JSONObject().put("id", account.id).put("email", account.email).put("displayName", account.displayName)

    fun handle(ex: Exchange): MockResponse? = with(ex) {
        when {
            on("POST", "/auth/login") -> login(email(), body.optString("password"))
            on("POST", "/auth/register") -> register(email(), body.optString("password"), body.optString("password"), body.optString("displayName"))
            on("POST", "/account/password/request") -> {
                find(email())?.let { mail(it.email, "SuperSound: reset your password at https://service.example/reset/${UUID.randomUUID()}", "") }
                Exchange.ok(JSONObject().put("accepted", true))
            }
            on("POST", "/account/native/code") -> sendCode(ex)
            on("POST", "/account/native/register") -> {
                // The agreement is asked for again with the account's submission.
                if (!body.optBoolean("accepted")) return@with Exchange.fail(400, "CONSENT_REQUIRED", "请先阅读并同意用户协议和隐私政策")
                val refused = useCode(ex, "register") ?: return@with register(email(), body.optString("password"), body.optString("confirmation"), "")
                refused
            }
            on("POST", "/account/native/password") -> {
                val account = find(email()) ?: return@with Exchange.fail(400, "CODE_INVALID", "验证码错误、已失效或已使用，请重新获取")
                useCode(ex, "password")?.let { return@with it }
                passwordRefusal(body.optString("password"), body.optString("confirmation"))?.let { return@with it }
                setPassword(account, body.optString("password"))
                sessions.values.removeIf { it == account.id }
                Exchange.ok(JSONObject().put("updated", true))
            }
            on("GET", "/me") -> account?.let { Exchange.ok(JSONObject().put("user", user(it)).put("entitlement", entitlement())) } ?: unauthorized()
            on("PUT", "/account/native/profile") -> {
                val owner = account ?: return@with unauthorized()
                val name = body.optString("displayName").trim()
                if (name.isEmpty() || name.codePointCount(0, name.length) > 50 || name.any { it == '\n' || it == '\r' }) return@with Exchange.fail(400, "NICKNAME_INVALID", "昵称为1至50个字符")
                owner.displayName = name
                Exchange.ok(JSONObject().put("user", user(owner)))
            }
            on("PUT", "/account/native/email") -> {
                val owner = account ?: return@with unauthorized()
                // The password is checked before the code, so a mistyped password does not spend it.
                if (!checkPassword(owner, body.optString("password"))) return@with wrongPassword()
                useCode(ex, "email")?.let { return@with it }
                if (find(email()) != null) return@with Exchange.fail(409, "EMAIL_IN_USE", "该邮箱已被使用")
                owner.email = email()
                // A changed address ends the account's sessions: the app signs in again with it.
                sessions.values.removeIf { it == owner.id }
                Exchange.ok(JSONObject().put("user", user(owner)))
            }
            on("DELETE", "/me") -> {
                val owner = account ?: return@with unauthorized()
                if (!checkPassword(owner, body.optString("password"))) return@with wrongPassword()
                accounts.remove(owner.id)
                sessions.values.removeIf { it == owner.id }
                Backend.log("account deleted: ${owner.email}")
                Exchange.ok(JSONObject().put("deleted", true))
            }
            on("POST", "/auth/logout") -> {
                if (account == null) return@with unauthorized()
                sessions.remove(token)
                Exchange.ok(JSONObject().put("loggedOut", true))
            }
            else -> null
        }
    }

    fun unauthorized(): MockResponse = Exchange.fail(401, "AUTH_REQUIRED", "登录已失效，请重新登录")

    private fun wrongPassword(): MockResponse = Exchange.fail(400, "PASSWORD_INCORRECT", "当前密码不正确")

    private fun Exchange.email() = body.optString("email").trim().lowercase(Locale.ROOT)

    private fun find(email: String) = accounts.values.firstOrNull { it.email == email }

    private fun login(email: String, password: String): MockResponse {
        val account = find(email)?.takeIf { checkPassword(it, password) }
            ?: return Exchange.fail(401, "INVALID_CREDENTIALS", "邮箱或密码错误")
        return Exchange.ok(JSONObject().put("token", newSession(account)).put("user", user(account)))
    }

    private fun register(email: String, password: String, confirmation: String, displayName: String): MockResponse {
        if (!email.matches(Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$"))) return Exchange.fail(400, "EMAIL_INVALID", "请输入有效邮箱")
        passwordRefusal(password, confirmation)?.let { return it }
        val account = synchronized(accounts) {
            if (find(email) != null) return Exchange.fail(409, "ACCOUNT_EXISTS", "账号已存在，请登录")
            Account(UUID.randomUUID().toString(), email, displayName.trim().ifEmpty { email.substringBefore('@') }, ByteArray(0), ByteArray(0)).also {
                setPassword(it, password)
                accounts[it.id] = it
            }
        }
        Backend.log("account created: ${account.email}")
        return Exchange.ok(JSONObject().put("token", newSession(account)).put("user", user(account)))
    }

    private fun passwordRefusal(password: String, confirmation: String): MockResponse? = when {
        password.length < 10 || password.toByteArray().size > 72 -> Exchange.fail(400, "PASSWORD_INVALID", "密码至少10位且不超过72字节")
        password != confirmation -> Exchange.fail(400, "PASSWORD_MISMATCH", "两次输入的密码不一致")
        else -> null
    }

    private fun sendCode(ex: Exchange): MockResponse {
        val email = ex.email()
        val purpose = ex.body.optString("purpose")
        if (!email.matches(Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$"))) return Exchange.fail(400, "EMAIL_INVALID", "请输入有效邮箱")
        val owner = when (purpose) {
            "register" -> {
                if (!ex.body.optBoolean("accepted")) return Exchange.fail(400, "CONSENT_REQUIRED", "请先阅读并同意用户协议和隐私政策")
                if (find(email) != null) return Exchange.fail(409, "ACCOUNT_EXISTS", "账号已存在，请登录")
                null
            }
            "password" -> find(email)?.id
            "email" -> {
                val account = ex.account ?: return unauthorized()
                if (find(email) != null) return Exchange.fail(409, "EMAIL_IN_USE", "该邮箱已被使用")
                account.id
            }
            else -> return Exchange.fail(400, "PURPOSE_INVALID", "请求无效")
        }
        val now = System.currentTimeMillis()
        synchronized(codes) {
            if (codes.any { it.email == email && it.purpose == purpose && now - it.sentAt < RETRY_SECONDS * 1000 }) {
                return Exchange.fail(429, "CODE_TOO_FREQUENT", "请在60秒后重新获取验证码")
            }
            val code = Code(UUID.randomUUID().toString(), email, purpose, String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000)), now, owner)
            codes += code
            // A recovery code for an address with no account is never mailed, so the reply does
            // not tell whether the address is registered.
            if (purpose != "password" || owner != null) mail(email, "SuperSound verification code (${purpose}): ${code.value}", code.value)
            return Exchange.ok(JSONObject().put("requestId", code.requestId).put("retryAfterSeconds", RETRY_SECONDS).put("expiresInSeconds", EXPIRES_SECONDS))
        }
    }

    /** Checks and spends the code of this request; null when it is good, else the refusal. */
    fun useCode(ex: Exchange, purpose: String): MockResponse? = synchronized(codes) {
        val code = codes.firstOrNull { it.requestId == ex.body.optString("requestId") }
        val now = System.currentTimeMillis()
        if (code == null || code.used || code.purpose != purpose || code.email != ex.email() || code.value != ex.body.optString("code") ||
            now - code.sentAt > EXPIRES_SECONDS * 1000 || (purpose == "email" && code.accountId != ex.account?.id)
        ) {
            return Exchange.fail(400, "CODE_INVALID", "验证码错误、已失效或已使用，请重新获取")
        }
        code.used = true
        null
    }

    private fun mail(to: String, text: String, code: String) {
        mailbox += Mail(to, text, code)
        Backend.log("mail to $to: $text")
    }

    private fun newSession(account: Account): String = UUID.randomUUID().toString().replace("-", "").also { sessions[it] = account.id }

    fun setPassword(account: Account, password: String) {
        account.salt = ByteArray(16).also(random::nextBytes)
        account.hash = hash(password, account.salt)
    }

    fun checkPassword(account: Account, password: String) = hash(password, account.salt).contentEquals(account.hash)

    private fun hash(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded

    /** Member music: both sides, re-checked every five minutes (what MemberMusicPolicy reads). */
    private fun entitlement(): JSONObject {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val now = System.currentTimeMillis()
        return JSONObject().put("sides", JSONArray(listOf("A", "B"))).put("musicEnabled", true).put("mediaAccess", "LOGIN")
            .put("checkedAt", format.format(Date(now))).put("cacheUntil", format.format(Date(now + 300_000)))
    }
}
