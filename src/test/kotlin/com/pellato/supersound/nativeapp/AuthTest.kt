/*
 * Drives the sign-in screens from the 我的 tab: login, a wrong password, registration and password
 * recovery with emailed codes read back from Accounts, and logout. Text fields are found by
 * content description together with a set-text action. Each step that waits on the backend uses
 * settle; when time runs out it returns without failing, and the next assertion reports the
 * problem.
 */
package com.pellato.supersound.nativeapp

import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.pellato.supersound.standin.Accounts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    private val app = AppRule()
    private val compose = createEmptyComposeRule()
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(compose).around(app)

    /**
     * Requires the node to accept text input, so only the editable field with that description
     * matches.
     */
    private fun field(hint: String): SemanticsNodeInteraction = compose.onNode(hasContentDescription(hint) and hasSetTextAction())

    /** Lets the stand-in's replies reach the main thread. */
    private fun settle(until: () -> Boolean) {
        // Up to 100 rounds of compose idle, a 50 ms sleep and running the main looper's pending
        // tasks, without advancing its clock.
        repeat(100) {
            compose.waitForIdle()
            if (until()) return
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        compose.waitForIdle()
    }

    /**
     * Signed in means both a non-empty token and the account row on the 我的 page.
     */
    private fun signedIn() = app.api.token.isNotEmpty() && compose.onAllNodesWithTag("me.account").fetchSemanticsNodes().isNotEmpty()

    private fun openSignIn() {
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithTag("me.login").performClick()
    }

    private fun logIn(email: String, password: String) {
        field("请输入邮箱").performTextReplacement(email)
        field("请输入密码").performTextReplacement(password)
        compose.onNodeWithTag("auth.consent").performClick()
        compose.onNodeWithTag("auth.submit").performClick()
    }

    @Test
    fun logsInAndSeesTheAccount() {
        app.account("ada@example.org")
        openSignIn()
        logIn("ada@example.org", "correct horse 1")
        settle { signedIn() }
        // The label shows the display name, which account() sets to the part of the email before
        // @.
        compose.onNodeWithTag("me.account").assertExists().assertTextEquals("ada")
    }

    @Test
    fun aWrongPasswordShowsTheServersMessage() {
        app.account("bob@example.org")
        openSignIn()
        logIn("bob@example.org", "wrong password 1")
        settle { compose.onAllNodesWithText("邮箱或密码错误").fetchSemanticsNodes().isNotEmpty() }
        // The server's message is shown and no token is kept.
        assertEquals("", app.api.token)
    }

    @Test
    fun registersWithAnEmailCode() {
        openSignIn()
        compose.onNodeWithText("去注册").performClick()
        field("请输入邮箱").performTextReplacement("cy@example.org")
        compose.onNodeWithTag("auth.consent").performClick()
        // Consent is ticked before the code is requested.
        compose.onNodeWithTag("account.code.send").performClick()
        // The code is sent, and the app holds its receipt (the button counts down).
        settle { Accounts.latestCode("cy@example.org") != null && compose.onAllNodesWithText("秒后重试", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Accounts.latestCode gives the code the backend issued for this address.
        compose.onNodeWithTag("account.code.input").performTextReplacement(Accounts.latestCode("cy@example.org")!!)
        field("请输入密码").performTextReplacement("a long password")
        field("请再次输入密码").performTextReplacement("a long password")
        compose.onNodeWithTag("auth.submit").performClick()
        settle { signedIn() }
        // No name was typed, and the label shows cy.
        compose.onNodeWithTag("me.account").assertTextEquals("cy")
    }

    @Test
    fun recoversThePasswordWithACodeThenLogsInWithIt() {
        app.account("dee@example.org")
        openSignIn()
        compose.onNodeWithText("忘记密码").performClick()
        field("请输入邮箱").performTextReplacement("dee@example.org")
        compose.onNodeWithTag("account.code.send").performClick()
        // The code is sent, and the app holds its receipt (the button counts down).
        settle { Accounts.latestCode("dee@example.org") != null && compose.onAllNodesWithText("秒后重试", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("account.code.input").performTextReplacement(Accounts.latestCode("dee@example.org")!!)
        field("请输入新密码").performTextReplacement("a new password 2")
        field("请再次输入密码").performTextReplacement("a new password 2")
        // Recovery submits through its own button, not auth.submit.
        compose.onNodeWithTag("account.password.submit").performClick()
        settle { compose.onAllNodesWithText("密码修改成功，请登录").fetchSemanticsNodes().isNotEmpty() }
        // After the success message, the same login helper fills the sign-in screen with the new
        // password.
        logIn("dee@example.org", "a new password 2")
        settle { signedIn() }
        compose.onNodeWithTag("me.account").assertTextEquals("dee")
    }

    @Test
    fun logsOutBackToSignIn() {
        app.api.acceptSession(app.account("eve@example.org"))
        // The token is kept so the test can check that the backend dropped the session after
        // logout.
        val token = app.api.token
        compose.onNodeWithText("我的").performClick()
        settle { signedIn() }
        compose.onNodeWithTag("me.logout").performScrollTo().performClick()
        settle { app.api.token.isEmpty() }
        compose.onNodeWithText("登录 SuperSound").assertExists()
        // Logout clears the local token, returns to the sign-in title and ends the session on the
        // backend.
        assertTrue(Accounts.session(token) == null)
    }
}
