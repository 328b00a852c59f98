/*
 * Checks the validation in AuthPolicy and AccountFormPolicy without starting the app. Each refusal
 * is an IllegalArgumentException whose message is the Chinese text the user would see. Accepted
 * input comes back normalised, or as a submission with a path and fields.
 */
package com.pellato.supersound.nativeapp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class AccountRulesTest {
    /**
     * Fails the test unless the block throws IllegalArgumentException, and returns that
     * exception's message so the refusal text itself can be compared.
     */
    private fun refusal(block: () -> Unit): String? = assertThrows(IllegalArgumentException::class.java, block).message

    @Test
    fun loginAndRegisterAskForConsentAValidEmailAndAPassword() {
        // With a valid email and password, a false consent argument is enough to cause the
        // refusal.
        assertEquals(AuthPolicy.consentRequired, refusal { AuthPolicy.submission("login", "a@b.co", "secret", "", false, "zh-Hans") })
        assertEquals("请输入有效邮箱", refusal { AuthPolicy.submission("login", " ", "secret", "", true, "zh-Hans") })
        assertEquals("请输入密码", refusal { AuthPolicy.submission("login", "a@b.co", " ", "", true, "zh-Hans") })
        // The message asks for at least ten characters, and "short" has five.
        assertEquals("请输入昵称，并设置至少10位密码", refusal { AuthPolicy.submission("register", "a@b.co", "short", "Ada", true, "zh-Hans") })
        // A reset needs neither consent nor a password, and sends none.
        val reset = AuthPolicy.submission("reset", " a@b.co ", "ignored", "", false, "en")
        assertEquals("/account/password/request", reset.path)
        // Surrounding spaces are trimmed from the email before it goes into the fields.
        assertEquals(mapOf("email" to "a@b.co", "locale" to "en"), reset.fields)
    }

    @Test
    fun emailAndPasswordRules() {
        // The address is trimmed and lower-cased.
        assertEquals("ada@example.org", AccountFormPolicy.email("  Ada@Example.ORG "))
        // A domain with no dot, as in ada@example, is refused.
        assertEquals("请输入有效邮箱", refusal { AccountFormPolicy.email("ada@example") })
        // Nine characters fall below the ten-character minimum.
        assertEquals("密码至少10位且不超过72字节", refusal { AccountFormPolicy.password("123456789", "123456789") })
        // The count of 25 characters passes, but each 密 takes three bytes in UTF-8, so 75 bytes
        // exceeds the 72-byte limit.
        assertEquals("密码至少10位且不超过72字节", refusal { AccountFormPolicy.password("密".repeat(25), "密".repeat(25)) })
        // Eleven characters pass the length rule, but the leading space is refused.
        assertEquals("密码首尾不能包含空格", refusal { AccountFormPolicy.password(" 1234567890", " 1234567890") })
        // The second argument is the confirmation, and a one-digit difference is refused.
        assertEquals("两次输入的密码不一致", refusal { AccountFormPolicy.password("1234567890", "1234567891") })
    }

    @Test
    fun nicknameRules() {
        // Outer spaces are trimmed and the inner space is kept.
        assertEquals("Ada L", AccountFormPolicy.nickname("  Ada L "))
        assertEquals("昵称为1至50个字符", refusal { AccountFormPolicy.nickname("   ") })
        // A name of 51 characters is over the limit.
        assertEquals("昵称为1至50个字符", refusal { AccountFormPolicy.nickname("字".repeat(51)) })
        // A newline inside the name gets the same refusal as a bad length.
        assertEquals("昵称为1至50个字符", refusal { AccountFormPolicy.nickname("Ada\nL") })
    }

    @Test
    fun aCodeCountsOnlyForTheAddressItWasSentTo() {
        // The form email differs from the address the code was sent to only in case and is
        // accepted.
        val ok = AccountFormPolicy.submission("register", "Ada@Example.org", "123456", "req-1", "ada@example.org", "1234567890", "1234567890", true, "zh-Hans")
        assertEquals("/account/native/register", ok.path)
        // The code was sent to ada but the form is for bob, so the code is refused.
        assertEquals("请获取并输入6位邮箱验证码", refusal { AccountFormPolicy.submission("register", "ada@example.org", "123456", "req-1", "bob@example.org", "1234567890", "1234567890", true, "zh-Hans") })
        // A five-digit code fails the six-digit rule.
        assertEquals("请获取并输入6位邮箱验证码", refusal { AccountFormPolicy.submission("password", "ada@example.org", "12345", "req-1", "ada@example.org", "1234567890", "1234567890", false, "zh-Hans") })
        // With everything else valid, registering without consent is refused.
        assertEquals("请先阅读并同意用户协议和隐私政策", refusal { AccountFormPolicy.submission("register", "ada@example.org", "123456", "req-1", "ada@example.org", "1234567890", "1234567890", false, "zh-Hans") })
    }
}
