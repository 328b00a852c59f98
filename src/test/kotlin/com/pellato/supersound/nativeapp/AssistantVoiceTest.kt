/*
 * Covers spoken input and spoken replies. One test turns on wake listening from 首页, answers the
 * microphone permission dialog, then speaks the wake phrase and a volume command through
 * Microphone, and checks the greeting and the new volume. The other switches the language to
 * English with only a Chinese system voice installed, then checks that a voice pack is installed
 * and speaks the reply. settle here moves the main looper in step with real time and doesn't wait
 * for compose.
 */
package com.pellato.supersound.nativeapp

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.pellato.supersound.standin.Microphone
import com.pellato.supersound.standin.PermissionDialog
import com.pellato.supersound.standin.SystemTextToSpeech
import com.syvoza.voice.SuperSoundSpeech
import java.io.File
import java.time.Duration
import java.util.Locale
import org.json.JSONObject
import org.junit.After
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
class AssistantVoiceTest {
    private val app = AppRule()
    private val compose = createEmptyComposeRule()
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(compose).around(app)

    /** App time passes with real time, so the stand-ins' replies and the app's timers both run. */
    private fun settle(until: () -> Boolean) {
        // Up to 400 rounds of a 50 ms sleep and 50 ms of looper time, about twenty seconds of
        // each.
        repeat(400) {
            if (until()) return
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        assertTrue("timed out", until())
    }

    /** Signed in with the AI speaker connected, and MainActivity's assistant. */
    private fun assistant(email: String): AssistantController {
        app.api.acceptSession(app.account(email))
        settle { app.api.speakerAccess.grant.ai }
        lateinit var controller: AssistantController
        // onActivity runs the block on the main thread with the live activity, so the controller
        // is read there and handed back.
        app.scenario.onActivity { controller = it.assistant }
        return controller
    }

    /**
     * NativeLocale isn't among what AppRule clears, so the English chosen in one test is reset
     * here to Chinese.
     */
    @After
    fun chinese() = NativeLocale.select("zh-Hans")

    @Test
    fun theWakeWordOpensListeningAndASpokenCommandRuns() {
        val assistant = assistant("wake@example.org")
        // Switched on from 首页; the phone's owner allows the microphone when asked.
        compose.onNodeWithTag("home.wake").performScrollTo().performClick()
        // Polls until PermissionDialog.answer reports that it answered a request on the activity.
        settle { var asked = false; app.scenario.onActivity { asked = PermissionDialog.answer(it) }; asked }
        settle { assistant.wakeListening }
        Microphone.say("Hi Sound")
        settle { assistant.phase == "listening" }
        assertTrue("我在，请说。" in ShadowTextToSpeech.getLastTextToSpeechInstance().let { shadowOf(it).spokenTextList })
        Microphone.say("音量调到 30")
        settle { !assistant.visible }
        // After the command the assistant closes, and 30 becomes master volume 0.3.
        assertEquals(0.3f, NativeRuntime.audio.masterVolume, 0.001f)
    }

    @Test
    fun aLanguageWithoutASystemVoiceGetsItsPackAndRepliesWithIt() {
        // Only simplified Chinese has a system voice, so English has to rely on the downloaded
        // pack.
        SystemTextToSpeech.install(app.context, listOf(Locale.SIMPLIFIED_CHINESE))
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithTag("me.language").performScrollTo().performClick()
        compose.onNodeWithTag("language.en").performClick()
        // Waits for compose inside the condition, since the language switch goes through the UI.
        settle { compose.waitForIdle(); NativeLocale.selection == "en" }
        val pack = File(app.context.noBackupFilesDir, "supersound-tts-supertonic3-int8-20260511")
        // The unpacked voice pack directory holds seven entries.
        assertEquals(7, pack.list()!!.size)
        // The reply to a typed question is spoken by the downloaded voice, not the system one.
        val assistant = assistant("pack@example.org")
        assistant.sendText("what time is it")
        settle { assistant.phase == "idle" && assistant.answer.isNotEmpty() }
        // SuperSoundSpeech.poll returns JSON about playback; the reply is expected on the offline
        // backend with frames played, and the assistant shows no notice.
        val speech = JSONObject(SuperSoundSpeech.poll())
        assertEquals("", assistant.notice)
        assertEquals("offline", speech.getString("backend"))
        assertTrue(speech.getLong("playedFrames") > 0)
    }
}
