/*
 * Checks the feedback form reached from 我的. Text plus screenshots picked from the gallery must end
 * up in Feedback.received, and bad input must be refused in the form itself. open signs in and
 * navigates to the form. attach taps the add tile and answers the gallery pick on the live
 * activity. image writes a real PNG, so the form has an actual picture to take in.
 */
package com.pellato.supersound.nativeapp

import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.pellato.supersound.standin.Feedback
import com.pellato.supersound.standin.Gallery
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    private val app = AppRule()
    private val compose = createEmptyComposeRule()
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(compose).around(app)

    private fun open(email: String) {
        app.api.acceptSession(app.account(email))
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithTag("me.feedback").performScrollTo().performClick()
    }

    /** Taps the add tile and chooses this file in the gallery. */
    private fun attach(file: File) {
        compose.onNodeWithContentDescription("添加截图").performScrollTo().performClick()
        // assertTrue makes a false return from Gallery.pick fail here at the attach step instead
        // of at a later check.
        app.scenario.onActivity { assertTrue(Gallery.pick(it, file)) }
        compose.waitForIdle()
    }

    /**
     * Writes a 400×300 ARGB_8888 bitmap as a PNG at quality 100 into the cache directory and
     * returns the File through apply, so each name gives a fresh, decodable image.
     */
    private fun image(name: String) = File(app.context.cacheDir, name).apply {
        outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun sendsTextAndAScreenshot() {
        open("fay@example.org")
        compose.onNodeWithTag("feedback.content").performTextReplacement("播放时没有声音")
        attach(image("shot.png"))
        compose.onNodeWithTag("feedback.submit").performClick()
        // Gives the upload up to 100 rounds of a 50 ms sleep plus a main-looper idle. The loop
        // never breaks early, but once the success node is shown each round only queries it.
        repeat(100) { if (compose.onAllNodesWithTag("feedback.success").fetchSemanticsNodes().isEmpty()) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() } }
        // last() takes the newest stored feedback, the one this test just sent.
        val stored = Feedback.received.last()
        assertEquals("播放时没有声音", stored.content)
        val image = stored.images.single()
        // Sent as the JPEG the screen made of the PNG.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), image.take(2))
    }

    @Test
    fun refusesNoTextOtherFilesAndAFourthImage() {
        open("gus@example.org")
        // With no text entered, the submit button starts disabled.
        compose.onNodeWithTag("feedback.submit").assertIsNotEnabled()
        // A plain text file is refused with the image-type message rather than being added.
        attach(File(app.context.cacheDir, "notes.txt").apply { writeText("not an image") })
        compose.onNodeWithTag("feedback.error").assertTextEquals("请选择 JPG、PNG 或 WebP 图片")
        // Three pictures are accepted; after the third the add tile is gone, so the form holds at
        // most three.
        repeat(3) { attach(image("shot$it.png")) }
        compose.onNodeWithContentDescription("添加截图").assertDoesNotExist()
    }
}
