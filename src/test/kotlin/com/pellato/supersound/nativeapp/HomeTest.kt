/*
 * Exercises the home tab's control of a Bluetooth speaker. connect grants the Bluetooth
 * permissions, signs in until control access is granted, then finds and connects the device. It
 * then waits until the speaker is ready and its TF card status has loaded with nothing pending.
 * The tests press controls and read ControlSpeaker's light, color and current. speaker is the
 * activity's own Speaker and reports readiness and busy state. The last test connects only an
 * audio device, which gives available access without control, and checks that a command is
 * refused.
 */
package com.pellato.supersound.nativeapp

import android.Manifest
import android.os.Looper
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.pellato.supersound.standin.ConnectedAudioSpeaker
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

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val app = AppRule()
    private val compose = createEmptyComposeRule()
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(compose).around(app)

    /**
     * Polls for up to 100 rounds: idle Compose, return once until() holds, else sleep 50 ms and
     * advance the main looper 100 ms. Running out of rounds is not itself a failure.
     */
    private fun settle(until: () -> Boolean) {
        repeat(100) {
            compose.waitForIdle()
            if (until()) return
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    private fun shows(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()

    /**
     * Set only inside connect, so a test that skips connect must not read it.
     */
    private lateinit var speaker: Speaker

    /** Signed in with Bluetooth allowed, 选择蓝牙音箱 finds the stand-in and, the only match, connects it. */
    private fun connect(email: String) {
        // Taken from the live activity so the waits below can read its state directly.
        app.scenario.onActivity { speaker = it.speaker }
        shadowOf(app.context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        app.api.acceptSession(app.account(email))
        settle { app.api.speakerAccess.grant.control }
        compose.onNodeWithTag("home.find").performClick()
        settle { shows("home.device.380B2201") }
        // One 12 s jump of the main looper's clock lets timed work queued while finding and
        // connecting run before readiness is polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12))
        settle { speaker.ready && speaker.tfMusic.status != null && !speaker.tfMusic.busy }
    }

    @Test
    fun findsTheSpeakerAndSetsItsLightAndColour() {
        connect("light@example.org")
        compose.onNodeWithTag("home.status").assertTextEquals("音箱已连接")
        compose.onNodeWithTag("home.light.on").performClick()
        // The colour tap waits until the light command is no longer busy.
        settle { ControlSpeaker.light && !speaker.tfMusic.busy }
        compose.onNodeWithText("蓝").performClick()
        // In this test the 蓝 button sets ControlSpeaker.color to 2.
        settle { ControlSpeaker.color == 2 }
        assertEquals(2, ControlSpeaker.color)
        compose.onNodeWithTag("home.notice").assertTextEquals("指令已发送")
    }

    @Test
    fun listsTheTfCardAndPlaysFromIt() {
        connect("tf@example.org")
        compose.onNodeWithTag("home.tf").performScrollTo().performClick()
        // Out of TF mode the speaker refuses to read its card.
        settle { speaker.tfMusic.needsMode }
        compose.onNodeWithText("切换到 TF 卡模式").performScrollTo().performClick()
        settle { shows("home.tf.20") }
        compose.onNodeWithText("2. 02 Rain on Roof.mp3").performScrollTo().performClick()
        // Each step waits for busy to clear before the next tap, so 下一曲 moves from track 2 to 3.
        settle { ControlSpeaker.current == 2 && !speaker.tfMusic.busy }
        compose.onNodeWithText("下一曲").performScrollTo().performClick()
        settle { ControlSpeaker.current == 3 }
        assertEquals(3, ControlSpeaker.current)
        // The card list stays on screen while playing, with track 1 still listed.
        compose.onNodeWithText("1. 01 晨光.mp3").assertExists()
    }

    @Test
    fun withoutControlTheControlsShowTheRefusal() {
        ConnectedAudioSpeaker.connect(app.context, "Dream Pod", "A4:C1:38:0B:11:31")
        app.api.acceptSession(app.account("pod@example.org"))
        settle { app.api.speakerAccess.grant.available }
        // Access here is available but not control, so the light tap is refused and
        // ControlSpeaker.light stays off.
        compose.onNodeWithTag("home.light.on").performClick()
        compose.onNodeWithTag("home.notice").assertTextEquals("请连接可用设备")
        assertTrue(!ControlSpeaker.light)
    }
}
