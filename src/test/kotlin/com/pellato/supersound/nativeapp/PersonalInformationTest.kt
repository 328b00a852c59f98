/*
 * Drives the personal-information screens in Compose under Robolectric, with Accounts supplying
 * the e-mailed codes and the session checks. Every test starts with openPersonal, which signs in
 * and waits for the account check before opening the page. Tests then tap tagged controls and type
 * into fields found by content description. settle pumps the main looper until a condition holds,
 * and typeCode reads the code from Accounts' mailbox, so a form's code must be sent before it can
 * be typed.
 */
package com.pellato.supersound.nativeapp

import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import com.pellato.supersound.standin.Accounts
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PersonalInformationTest {
    private val app = AppRule()
    private val compose = createEmptyComposeRule()
    /**
     * The chain starts the compose rule first and ends it last, with AppRule running inside it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(compose).around(app)

    /**
     * Matching the content description together with a set-text action picks the editable field
     * rather than another node with the same description; onNode fails if none or several match.
     */
    private fun field(hint: String): SemanticsNodeInteraction = compose.onNode(hasContentDescription(hint) and hasSetTextAction())
    private fun tap(tag: String) = compose.onNodeWithTag(tag).performClick()
    /**
     * Returns a boolean instead of asserting, so it can serve as a settle condition.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Lets the stand-in's replies reach the main thread until the condition holds; fails if it never does. */
    private fun settle(until: () -> Boolean) {
        // Each of the 100 rounds waits for Compose and checks the condition. It then sleeps 50 ms
        // so replies from other threads can be posted, and runs what is queued on the main looper:
        // roughly five seconds of real time at least before giving up.
        repeat(100) {
            compose.waitForIdle()
            if (until()) return
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // One last check after the rounds, so a condition that never holds fails here as an
        // assertion.
        assertTrue(until())
    }

    /** Signs in as email and opens 我的 → 个人信息; returns the session token. */
    private fun openPersonal(email: String): String {
        app.api.acceptSession(app.account(email))
        compose.onNodeWithText("我的").performClick()
        // Both parts are needed: the row must be composed, and the api must have finished its
        // account check, before the row is tapped.
        settle { compose.onAllNodesWithTag("me.personal").fetchSemanticsNodes().isNotEmpty() && app.api.accountChecked }
        tap("me.personal")
        return app.api.token
    }

    /** Sends the e-mail code from the open form and types what the mailbox received. */
    private fun typeCode(email: String) {
        tap("account.code.send")
        // The code is sent, and the app holds its receipt (the button counts down).
        settle { Accounts.latestCode(email) != null && compose.onAllNodesWithText("秒后重试", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("account.code.input").performTextReplacement(Accounts.latestCode(email)!!)
    }

    private fun askedToSignIn() = app.api.token.isEmpty() && shows("登录 SuperSound")

    @Test
    fun changesTheNickname() {
        openPersonal("nick@example.org")
        tap("account.profile.nickname")
        // A blank nickname, sent with the keyboard's Done, shows the rule's message and stays.
        field("请输入昵称").performTextReplacement("  ")
        field("请输入昵称").performImeAction()
        settle { shows("昵称为1至50个字符") }
        // The spaces around the name are expected to be trimmed: the check below wants exactly
        // "Ada L", and Accounts trims displayName before storing it.
        field("请输入昵称").performTextReplacement(" Ada L ")
        tap("account.nickname.save")
        settle { app.api.getAccountName() == "Ada L" && shows("用户ID") }
        // Back on the overview, which shows the new nickname; 我的 shows it too (getAccountName).
        compose.onNodeWithTag("account.profile.nickname").assertTextContains("Ada L", substring = true)
    }

    @Test
    fun changesTheEmailThenSignsInAgain() {
        val token = openPersonal("mail@example.org")
        tap("account.profile.email")
        field("请输入新邮箱").performTextReplacement("mail.new@example.org")
        typeCode("mail.new@example.org")
        field("请输入当前密码").performTextReplacement("correct horse 1")
        tap("account.email.submit")
        settle { askedToSignIn() }
        compose.onNodeWithText("登录 SuperSound").assertExists()
        // Accounts removes every session of the account after an address change, so the token kept
        // from openPersonal no longer resolves.
        assertNull(Accounts.session(token))
    }

    @Test
    fun changesThePasswordThenSignsInWithIt() {
        openPersonal("pass@example.org")
        tap("account.profile.password")
        typeCode("pass@example.org")
        field("请输入新密码").performTextReplacement("a new password 3")
        field("请再次输入密码").performTextReplacement("a new password 3")
        tap("account.password.submit")
        settle { askedToSignIn() }
        field("请输入邮箱").performTextReplacement("pass@example.org")
        field("请输入密码").performTextReplacement("a new password 3")
        tap("auth.consent")
        tap("auth.submit")
        settle { app.api.token.isNotEmpty() && app.api.accountChecked }
        compose.onNodeWithTag("me.account").assertExists()
    }

    @Test
    fun deletesTheAccountOnlyWithItsPassword() {
        val token = openPersonal("gone@example.org")
        tap("account.profile.delete")
        field("请输入当前密码").performTextReplacement("not my password")
        tap("account.delete.confirm")
        settle { shows("当前密码不正确") }
        field("请输入当前密码").performTextReplacement("correct horse 1")
        tap("account.delete.confirm")
        settle { askedToSignIn() }
        assertNull(Accounts.session(token))
        // Registering the address again succeeds only because the account is gone.
        app.account("gone@example.org")
    }
}
