/*
 * Drives the About page from the 我的 tab and checks the legal texts. One test waits for the privacy
 * policy to load from the server, compares it with Legal.body, then goes back and reads the
 * version label. The other calls loadLegalDocumentText directly and expects the text packed in
 * assets whenever the server's reply can't be used. The RuleChain puts the compose rule outside
 * AppRule, so the activity that AppRule launches starts inside the compose rule's scope.
 */
package com.pellato.supersound.nativeapp

import android.os.Looper
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.pellato.supersound.standin.Legal
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutUsTest {
    private val app = AppRule()
    private val compose = createEmptyComposeRule()
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(compose).around(app)

    /**
     * Reads the copy of a legal text packed under assets/Legal, which is what the fallback test
     * expects loadLegalDocumentText to return.
     */
    private fun bundled(name: String) = app.context.assets.open("Legal/$name.txt").bufferedReader().readText()

    @Test
    fun showsThePrivacyPolicyFromTheServer() {
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithTag("me.about").performScrollTo().performClick()
        compose.onNodeWithTag("about.privacy").performClick()
        // Polls up to 100 times, sleeping 50 ms and draining the main looper while the body node
        // is absent, which gives the reply about five seconds to arrive; once the node shows, the
        // remaining rounds do nothing.
        repeat(100) { if (compose.onAllNodesWithTag("legal.body").fetchSemanticsNodes().isEmpty()) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() } }
        compose.onNodeWithTag("legal.body").assertTextEquals(Legal.body("privacy", "zh-Hans"))
        compose.onNodeWithTag("account.page.back").performClick()
        compose.onNodeWithTag("about.version").assertTextEquals("V1.0.5")
    }

    @Test
    fun fallsBackToTheBundledTextWhenTheServersWontDo() {
        // A reply in another locale than asked (the server has no French) is not used.
        assertEquals(bundled("privacy-policy-zh-Hans"), loadLegalDocumentText(app.api, "privacy", "fr", app.context))
        // With the API base moved to a path that doesn't serve the documents, the Vietnamese terms
        // are expected to come from the packed asset.
        app.api.configureBase("https://service.example/api/gone")
        assertEquals(bundled("terms-of-service-vi"), loadLegalDocumentText(app.api, "terms", "vi", app.context))
    }
}
