/*
 * Exercises NativeRuntime.audio both through the Compose player screens under Robolectric and
 * through direct calls, then checks the pure MixPolicy and MusicQueuePolicy rules. sounds signs
 * in, waits until the speaker grant is available, and returns the tracks of the bundled catalog
 * asset. The tests play those tracks and drive per-layer volume, pause, removal, the sleep timer
 * and the output panel.
 */
package com.pellato.supersound.nativeapp

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.pellato.supersound.standin.ConnectedAudioSpeaker
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val app = AppRule()
    private val compose = createEmptyComposeRule()
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(compose).around(app)
    private val audio get() = NativeRuntime.audio

    /** Lets the stand-in's replies and the media players' preparation reach the main thread. */
    private fun settle(until: () -> Boolean) {
        repeat(100) {
            compose.waitForIdle()
            if (until()) return
            Thread.sleep(50)
            // idleFor moves the looper's clock on by 100 ms each round, so delayed work such as
            // player preparation comes due. This settle does not fail on its own; the callers'
            // assertions do.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        compose.waitForIdle()
    }

    /** Signed in, with the seeded AI speaker's grant, and the bundled sleep sounds. */
    private fun sounds(email: String): List<Track> {
        app.api.acceptSession(app.account(email))
        settle { app.api.speakerAccess.grant.available }
        return trackRows(JSONObject(app.context.assets.open("SleepAssets/catalog.json").bufferedReader().readText()))
    }

    @Test
    fun twoSoundsMixUntilTheSleepTimerStopsThem() {
        // Destructuring needs at least two catalog rows here and three below, otherwise it throws
        // IndexOutOfBoundsException.
        val (rain, ocean) = sounds("mia@example.org")
        audio.play(rain)
        audio.play(ocean)
        settle { audio.playing && audio.layers.size == 2 }
        compose.onNodeWithText(rain.title).assertExists()
        compose.onNodeWithText(ocean.title).assertExists()
        compose.onNodeWithTag("mix.open").performClick()
        compose.onNodeWithTag("player.playlist").performClick()
        // SetProgress with 0.3 moves the rain slider, and the layer's volume must follow within
        // 0.01.
        compose.onNodeWithTag("layer.volume.${rain.id}").performSemanticsAction(SemanticsActions.SetProgress) { it(0.3f) }
        assertEquals(0.3f, audio.layers.first { it.track.id == rain.id }.volume, 0.01f)
        compose.onNodeWithTag("playlist.close").performClick()
        compose.onNodeWithTag("player.timer").performClick()
        compose.onNodeWithText("10 秒测试").performClick()
        assertEquals(10, audio.timerDurationSeconds)
        assertTrue(audio.playing)
        // Eleven seconds of looper time pass the end of the 10-second timer, after which the mix
        // reads as paused and not playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertTrue(audio.masterPaused)
        assertFalse(audio.playing)
    }

    @Test
    fun aPausedAndARemovedLayerLeaveTheOtherPlayingAndTheAppAnswering() {
        val (rain, ocean, wind) = sounds("lena@example.org")
        listOf(rain, ocean, wind).forEach(audio::play)
        settle { audio.playing && audio.layers.size == 3 }
        compose.onNodeWithTag("mix.open").performClick()
        compose.onNodeWithTag("player.playlist").performClick()
        compose.onNodeWithTag("layer.pause.${rain.id}").performClick()
        // Every remove button shares the tag, so the content description picks the ocean layer's.
        compose.onNode(hasTestTag("playlist.remove") and hasContentDescription("移除${ocean.displayTitle}")).performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithTag("playlist.settings").performSemanticsAction(SemanticsActions.OnClick)
        // A minute of the app's time, with the wind looping on, passes in moments (each second
        // leaves the stand-in a moment to renew the speaker's access).
        val started = System.nanoTime()
        repeat(60) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // The 30-second wall-clock bound fails as soon as the 60 simulated seconds take too
            // long in real time, which is what "stopped answering" means here.
            assertTrue("the app stopped answering", System.nanoTime() - started < 30_000_000_000)
        }
        compose.onNodeWithTag("settings.output").assertExists()
        // The removed ocean layer is gone, and the paused rain layer keeps its place ahead of
        // wind.
        assertEquals(listOf(rain.id, wind.id), audio.layers.map { it.track.id })
        assertTrue(audio.isTrackPlaying(wind.id))
        assertFalse(audio.isTrackPlaying(rain.id))
    }

    @Test
    fun theOutputPanelNamesTheSpeakerPlayingAndThenThePhone() {
        val rain = sounds("omar@example.org").first()
        audio.play(rain)
        settle { audio.playing }
        compose.onNodeWithTag("mix.open").performClick()
        compose.onNodeWithTag("player.playlist").performClick()
        compose.onNodeWithTag("playlist.settings").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("刷新").performClick()
        compose.onNodeWithTag("settings.output").assertTextEquals(ConnectedAudioSpeaker.NAME)
        compose.onNodeWithText("类型：蓝牙音频").assertExists()
        compose.onNodeWithText("MAC 候选（待核验）：${ConnectedAudioSpeaker.MAC}").assertExists()
        compose.onNodeWithText("尚未播放；开始播放后确认实际输出。").assertDoesNotExist()
        // As the speaker goes, the app reads the output once more while the mix still plays (and
        // then stops the mix, as the speaker's access ends with it).
        ConnectedAudioSpeaker.disconnect(app.context)
        // No settle is needed: the output already reads as the phone speaker right after the
        // disconnect call returns.
        assertEquals("手机扬声器", audio.output?.name)
    }

    @Test
    fun aNinthSleepSoundIsRefused() {
        val sounds = sounds("noor@example.org")
        sounds.take(8).forEach(audio::play)
        // The copy gets a new id, so it counts as a ninth distinct sound rather than a repeat of
        // the first. This needs at least eight catalog rows.
        val error = assertThrows(IllegalStateException::class.java) { audio.play(sounds[0].copy(id = "ss-sleep-ninth")) }
        assertEquals("最多合并 8 个睡眠音效，请先移除一个", error.message)
    }

    @Test
    fun theTimerFadesAndSilencesTheMix() {
        // 15 s left of a 30 s fade is half the level; no deadline, or no fade, leaves it whole.
        assertEquals(0.4f, MixPolicy.volume(0.8f, 45_000, 30_000, 30), 0.001f)
        assertEquals(0.8f, MixPolicy.volume(0.8f, 0, 30_000, 30), 0.001f)
        assertEquals(0.8f, MixPolicy.volume(0.8f, 45_000, 30_000, 0), 0.001f)
        // With the clock at 50 000, past the 45 000 deadline, the level is 0.
        assertEquals(0f, MixPolicy.volume(0.8f, 45_000, 50_000, 30), 0.001f)
        assertTrue(MixPolicy.audible(true, false, false, 2, 1, 0, 5))
        // Each false case changes one argument of the audible case above. The sixth argument
        // reaches the seventh (5 of 5), the second or third turns true, or the fourth falls from 2
        // to 1.
        assertFalse(MixPolicy.audible(true, false, false, 2, 1, 5, 5))
        assertFalse(MixPolicy.audible(true, true, false, 2, 1, 0, 5))
        assertFalse(MixPolicy.audible(true, false, true, 2, 1, 0, 5))
        assertFalse(MixPolicy.audible(true, false, false, 1, 1, 0, 5))
    }

    @Test
    fun theMusicQueueKeepsTheCurrentTrackAndWraps() {
        // Blanks and repeats are dropped with first positions kept, and the current id c, missing
        // from the list, is appended.
        assertEquals(listOf("a", "b", "c"), MusicQueuePolicy.orderedIds(listOf("a", "", "b", "a"), "c"))
        // Stepping back from the first id wraps to the last; a one-item list or an id not in the
        // list gives null.
        assertEquals("c", MusicQueuePolicy.adjacent(listOf("a", "b", "c"), "a", -1))
        assertNull(MusicQueuePolicy.adjacent(listOf("a"), "a", 1))
        assertNull(MusicQueuePolicy.adjacent(listOf("a", "b"), "x", 1))
        assertTrue(MusicQueuePolicy.canSkip(true, false, false, listOf("a", "b"), "a"))
        assertFalse(MusicQueuePolicy.canSkip(true, true, false, listOf("a", "b"), "a"))
        assertFalse(MusicQueuePolicy.canSkip(false, false, false, listOf("a", "b"), "a"))
    }
}
