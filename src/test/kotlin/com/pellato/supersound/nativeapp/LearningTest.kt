/*
 * Runs the 练习 tab end to end on a real MainActivity under Robolectric, with the server, microphone
 * and text-to-speech answered in process. open grants the microphone and signs in until AI access
 * is granted. It then reads the activity's private learning, realtime and tab fields by reflection
 * and taps a section. The tests type or speak, then poll with settle until the screen or those two
 * objects show the result. Replies and timers need both real and looper time, so settle advances
 * both and fails with "timed out" when the wait runs out.
 */
package com.pellato.supersound.nativeapp

import android.Manifest
import android.os.Looper
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.pellato.supersound.standin.Microphone
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class LearningTest {
    private val app = AppRule()
    private val compose = createEmptyComposeRule()
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(compose).around(app)
    /**
     * Set in open from the activity's field of the same name, so tests can read recording and
     * realtime's active and reply directly.
     */
    private lateinit var learning: Learning
    private lateinit var realtime: Realtime

    /** App time passes with real time, so the stand-ins' replies and the app's timers both run. */
    private fun settle(until: () -> Boolean) {
        // At most 300 rounds of a 50 ms sleep plus 50 ms of looper time, about 15 s of each, then
        // the assertion fails if until() is still false.
        repeat(300) {
            if (until()) return
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        assertTrue("timed out", until())
    }

    /**
     * Matches substrings, so a phrase inside a longer line also counts.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Signed in with the AI speaker, on MainActivity's 练习 (tab 2) with its own Learning and
     * Realtime. The overseas build shows no 练习 tab to tap, so tab 2 is selected as its tap would.
     */
    private fun open(email: String, section: Int) {
        shadowOf(app.context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        app.api.acceptSession(app.account(email))
        settle { app.api.speakerAccess.grant.ai }
        app.scenario.onActivity { activity ->
            fun <T> field(name: String) = MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(activity) as T
            learning = field("learning")
            realtime = field("realtime")
            field<MutableIntState>("tab").intValue = 2
        }
        // Sections are tagged learning.section.N; these tests use 0 for sentences, 1 for
        // scenarios, 2 for words and 3 for the live session.
        compose.onNodeWithTag("learning.section.$section").performScrollTo().performClick()
    }

    /** What is said before a recorder's first read is not heard, so the phrase comes a moment after it starts. */
    private fun say(text: String) {
        Thread.sleep(300)
        Microphone.say(text)
        // The phrase then gets a full second of wall-clock time, with the looper kept moving, to
        // be captured before the caller goes on.
        val heard = System.currentTimeMillis() + 1000
        settle { System.currentTimeMillis() > heard }
    }

    private fun type(tag: String, text: String, send: String) {
        // performTextReplacement replaces whatever the field held before the send tap.
        compose.onNodeWithTag(tag).performScrollTo().performTextReplacement(text)
        compose.onNodeWithTag(send).performScrollTo().performClick()
    }

    @Test
    fun aWordIsLookedUpAndKept() {
        open("words@example.org", 2)
        compose.onNodeWithTag("learning.lookup").performClick()
        // An empty query is refused in the form with the 1–120 character rule.
        compose.onNodeWithTag("learning.error").assertTextEquals("请输入 1–120 个字符")
        type("learning.query", "咖啡", "learning.lookup")
        settle { shown("I'd like a cup of coffee.") }
        compose.onNodeWithTag("learning.save").performClick()
        settle { shown("已保留") }
        // 关闭 dismisses the word card after it is kept.
        compose.onNodeWithText("关闭").performClick()
        compose.onNodeWithTag("learning.section.0").performClick()
        compose.onNodeWithTag("learning.section.2").performClick()
        // Back on the tab the list is the server's again.
        settle { compose.onAllNodesWithTag("learning.word").fetchSemanticsNodes().size == 1 }
        assertTrue(shown("coffee"))
    }

    @Test
    fun aTypedAndASpokenSentenceAreTranslatedAndRead() {
        open("sentences@example.org", 0)
        type("learning.sentence", "我喜欢咖啡", "learning.translate")
        settle { shown("I like coffee") }
        // The translation is also read aloud: it shows up in the last TextToSpeech instance's
        // spoken list.
        settle { "I like coffee" in shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList }
        compose.onNodeWithTag("learning.record").performScrollTo().performClick()
        // say only comes once Learning reports that recording has begun.
        settle { learning.recording }
        say("thank you")
        compose.onNodeWithTag("learning.finish").performClick()
        settle { shown("谢谢") }
        // The count covers both the typed and the spoken sentence.
        compose.onNodeWithText("已翻译 2 句").assertExists()
    }

    @Test
    fun aScenarioTurnReachesAGoalAndEndsWithItsSummary() {
        open("scenes@example.org", 1)
        settle { shown("咖啡店点单") }
        compose.onNodeWithTag("learning.scenario.cafe").performClick()
        compose.onNodeWithTag("learning.scenario.start").performScrollTo().performClick()
        settle { shown("What can I get for you today?") }
        type("learning.answer", "Could I get a latte, please?", "learning.answer.send")
        settle { shown("One latte, sure. What size would you like?") }
        // This answer met one of the scenario's three goals.
        compose.onNodeWithTag("learning.goals").assertTextEquals("目标进度 1/3")
        compose.onNodeWithTag("learning.scenario.end").performScrollTo().performClick()
        // The summary counts the turns taken and the goals reached.
        settle { shown("本次完成 1 轮对话 · 达成 1 个目标") }
    }

    @Test
    fun historyShowsThePracticeAndIsCleared() {
        open("history@example.org", 0)
        type("learning.sentence", "hello", "learning.translate")
        settle { shown("你好") }
        type("learning.sentence", "good morning", "learning.translate")
        settle { shown("早上好") }
        compose.onNodeWithTag("learning.history").performClick()
        settle { compose.onAllNodesWithTag("learning.history.row").fetchSemanticsNodes().size == 2 }
        compose.onNodeWithTag("learning.history.clear").performScrollTo().performClick()
        compose.onNodeWithTag("learning.history.confirm").performClick()
        settle { shown("暂无练习历史") }
        // The server's history must be empty too, not just the screen.
        assertEquals(0, (app.api.request("/ai/learning/v1/history") as JSONObject).getJSONArray("rows").length())
    }

    @Test
    fun aLiveSessionTranslatesWhatIsSaidUntilItIsClosed() {
        open("live@example.org", 3)
        compose.onNodeWithTag("learning.live.start").performClick()
        // Speaking only starts once the live session reports active.
        settle { realtime.active }
        say("good morning")
        settle { realtime.reply == "早上好" }
        compose.onNodeWithTag("learning.live.transcript").assertTextEquals("good morning")
        compose.onNodeWithTag("learning.live.end").performClick()
        // Ending the session clears active and the status shows that it is over.
        settle { !realtime.active }
        compose.onNodeWithTag("learning.live.status").assertTextEquals("会话已结束")
    }
}
