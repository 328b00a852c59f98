/*
 * Runs typed assistant commands end to end in MainActivity. Each test signs in through the API,
 * opens the keyboard on 首页, sends text and polls until the turn ends. It then checks the effect on
 * the audio engine, ControlSpeaker, text-to-speech output or the assistant's own fields. settle
 * combines compose idling, real sleeps and main-looper time, so both background replies and app
 * timers move on.
 */
package com.pellato.supersound.nativeapp

import android.Manifest
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.pellato.supersound.standin.ControlSpeaker
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** Commands typed into the assistant that 首页 opens, run against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AssistantTest {
    private val app = AppRule()
    private val compose = createEmptyComposeRule()
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(compose).around(app)
    /**
     * Read from NativeRuntime on each use, after AppRule has cleared its fields for this test.
     */
    private val audio get() = NativeRuntime.audio
    /**
     * Set by signIn from the running scenario; any test that reads assistant must call signIn
     * first.
     */
    private lateinit var activity: MainActivity
    private val assistant get() = activity.assistant

    /**
     * Up to 300 rounds: wait for compose, test the condition, then sleep 50 ms of real time and
     * advance the main looper by 100 ms. If the condition never holds, the final assert fails with
     * "timed out".
     */
    private fun settle(until: () -> Boolean) {
        repeat(300) {
            compose.waitForIdle()
            if (until()) return
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        assertTrue("timed out", until())
    }

    private fun signIn(email: String) {
        app.scenario.onActivity { activity = it }
        // Registers an account through the API and installs its session directly, skipping the
        // login screen.
        app.api.acceptSession(app.account(email))
        // Waits for the session's speaker access to report the ai grant.
        settle { app.api.speakerAccess.grant.ai }
    }

    /** Opens the keyboard from 首页, sends the text and waits for the turn to end. */
    private fun type(text: String) {
        compose.onNodeWithTag("home.keyboard").performScrollTo().performClick()
        compose.onNodeWithTag("assistant.input").performTextInput(text)
        compose.onNodeWithTag("assistant.send").performClick()
        // A turn counts as done once the assistant isn't busy and its phase has left processing.
        settle { !assistant.busy && assistant.phase != "processing" }
    }

    /** Signed in with Bluetooth allowed, 选择蓝牙音箱 finds the control speaker and connects it. */
    private fun connectSpeaker(email: String) {
        shadowOf(app.context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        signIn(email)
        compose.onNodeWithTag("home.find").performClick()
        // Waits for the device row to appear after the scan starts.
        settle { compose.onAllNodesWithTag("home.device.380B2201").fetchSemanticsNodes().isNotEmpty() }
        // Advances the main looper by twelve seconds of app time in one step, then waits for the
        // speaker to be ready with tfMusic not busy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12))
        settle { activity.speaker.ready && !activity.speaker.tfMusic.busy }
    }

    @Test
    fun aTypedCommandTurnsTheSpeakerLightOn() {
        connectSpeaker("lights@example.org")
        // An empty send does nothing: the button waits for text.
        compose.onNodeWithTag("home.keyboard").performScrollTo().performClick()
        // The send button stays disabled until text is entered.
        compose.onNodeWithTag("assistant.send").assertIsNotEnabled()
        compose.onNodeWithTag("assistant.close").performClick()
        type("打开灯光")
        // Done once ControlSpeaker reports its light on and the assistant has closed.
        settle { ControlSpeaker.light && !assistant.visible }
    }

    @Test
    fun aPresetPickedOnceTheSpeakerIsOffSaysWhatIsMissing() {
        connectSpeaker("presets@example.org")
        type("选择音效")
        settle { assistant.choosingPreset }
        // The speaker is switched off while the preset picker is still open.
        activity.speaker.send(SpeakerActions.off.id)
        settle { !activity.speaker.ready }
        // The lease was released with the picker, so the choice waits for a new one first.
        compose.onAllNodesWithText("流行").onLast().performClick()
        settle { assistant.phase == "failed" }
        assertEquals("请先连接支持控制协议的 BLE 音箱", assistant.failure)
        // The eq value stays 0, so no preset reached the speaker.
        assertEquals(0, ControlSpeaker.eq)
    }

    @Test
    fun aTypedCommandPlaysASleepSound() {
        signIn("rain@example.org")
        type("播放雨声")
        settle { audio.isTrackPlaying("ss-sleep-rain") }
        // Rain plays as a single layer titled 雨声.
        assertEquals(listOf("雨声"), audio.layers.map { it.track.title })
    }

    @Test
    fun volumeMovesByItsStepWithinItsBounds() {
        signIn("volume@example.org")
        type("音量调到 50")
        // 50 maps to master volume 0.5, and a plain raise then adds one default step, giving 0.6.
        assertEquals(0.5f, audio.masterVolume, 0.001f)
        type("调大音量")
        assertEquals(0.6f, audio.masterVolume, 0.001f)
        type("音量步长 30")
        // With the step set to 30, two raises go from 0.6 to 0.9 and then to 1.0, where the volume
        // is clamped.
        type("调大音量")
        type("调大音量")
        assertEquals(1f, audio.masterVolume, 0.001f)
        type("音量减 25")
        // Lowering by 25 takes 1.0 to 0.75.
        assertEquals(0.75f, audio.masterVolume, 0.001f)
    }

    @Test
    fun theSleepTimerNeedsASoundAndEnds() {
        signIn("timer@example.org")
        type("10 分钟后停止")
        // With no sound playing, the timer is refused and failure holds the reason.
        assertEquals("请先选择要播放的声音。", assistant.failure)
        type("播放雨声")
        settle { audio.isTrackPlaying("ss-sleep-rain") }
        type("10 分钟后停止")
        // Ten minutes is stored as 600 seconds.
        assertEquals(600, audio.timerDurationSeconds)
        type("定时还剩多久")
        // Reads the lines spoken by the most recent system TextToSpeech instance; the last one
        // carries the remaining time.
        val spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList
        assertTrue(spoken.toString(), spoken.last().startsWith("睡眠定时还剩 "))
        type("取消定时")
        // Cancelling sets the duration back to 0.
        assertEquals(0, audio.timerDurationSeconds)
    }

    @Test
    fun theTimeAndTheWeatherInANamedCityAreAnswered() {
        signIn("weather@example.org")
        type("现在几点了")
        // The time answer has an hour of one or two digits and two-digit minutes.
        assertTrue(assistant.answer, assistant.answer.matches(Regex("现在是\\d{1,2}点\\d{2}分。")))
        // Typed straight into the input because the assistant is still open from the previous
        // turn; naming a city brings up the area prompt instead of an answer.
        compose.onNodeWithTag("assistant.input").performTextInput("北京明天天气怎么样")
        compose.onNodeWithTag("assistant.send").performClick()
        settle { assistant.showsAreaPrompt }
        compose.onNodeWithTag("assistant.location.input").performTextInput("北京")
        compose.onNodeWithTag("assistant.location.search").performClick()
        settle { assistant.answer.contains("天气预报") }
        // The answer opens with the typed name, followed by the chosen city's region and country
        // label.
        assertTrue(assistant.answer, assistant.answer.startsWith("北京 北京市，中国在"))
    }
}
