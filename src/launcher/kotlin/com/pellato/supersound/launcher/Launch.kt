package com.pellato.supersound.launcher

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pellato.supersound.nativeapp.MainActivity
import com.pellato.supersound.standin.ConnectedAudioSpeaker
import com.pellato.supersound.standin.Gallery
import com.pellato.supersound.standin.Microphone
import com.pellato.supersound.standin.PermissionDialog
import com.pellato.supersound.standin.StandIns
import com.pellato.supersound.standin.SystemTextToSpeech
import java.io.File
import java.time.Duration
import java.util.Locale
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): the host's part and no more. It starts the stand-ins, launches MainActivity
 * under Robolectric, prints the texts on screen (and what the app opens outside itself, such as
 * the system installer) and writes a screenshot. Then it reads commands
 * from standard input, one a line, and after each prints the screen again (about a second of the
 * app's time passes with each); the phone's owner allows what the app asks for (PermissionDialog):
 *   tap <text>            click what shows (or is described by) that text
 *   hold <text>           long-press what shows (or is described by) that text
 *   type <hint> <value>   type into the field with that hint
 *   slide <tag> <0..1>    drag that slider to the given fraction of its range
 *   back                  the system back key (to the window on top: a page or dialog, else the app)
 *   wait <seconds>        let that much time pass
 *   speaker on|off        connect or disconnect the Bluetooth audio speaker stand-in
 *   installs on|off       the system setting that lets the app install apps (off on a new phone)
 *   pick <file>           choose that file in the gallery when the app asks for an image
 *   say <text>            speak that phrase into the microphone (heard while the app records)
 *   voices <tags>         the phone's installed speech voices, e.g. voices zh-CN (no English voice)
 *   shot                  write a screenshot
 *   quit
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN-w320dp-h720dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private var shots = 0

    @Test
    fun start() {
        StandIns.start(context)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            settle()
            screen()
            shot()
            System.`in`.bufferedReader().lineSequence().map(String::trim).filter(String::isNotEmpty).forEach { line ->
                println("> $line")
                val (command, rest) = line.split(Regex("\\s+"), 2).let { it[0] to it.getOrElse(1) { "" } }
                runCatching {
                    when (command) {
                        "tap" -> (compose.onAllNodes(hasClickAction() and matches(rest)).fetchSemanticsNodes().isNotEmpty()).let { clickable ->
                            // Scrolled into view first, as a user would, when it lies in a scrolling list.
                            compose.onAllNodes(if (clickable) hasClickAction() and matches(rest) else matches(rest)).onFirst().also { runCatching { it.performScrollTo() } }.performClick()
                        }
                        "hold" -> (compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick) and matches(rest)).fetchSemanticsNodes().isNotEmpty()).let { holdable ->
                            compose.onAllNodes(if (holdable) SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick) and matches(rest) else matches(rest)).onFirst().also { runCatching { it.performScrollTo() } }.performTouchInput { longClick() }
                        }
                        "type" -> rest.split(Regex("\\s+"), 2).let { (hint, value) ->
                            compose.onAllNodes(hasSetTextAction() and matches(hint)).onFirst().performTextReplacement(value)
                        }
                        "slide" -> rest.split(Regex("\\s+"), 2).let { (tag, value) ->
                            val node = compose.onNode(hasTestTag(tag), useUnmergedTree = true)
                            val range = node.fetchSemanticsNode().config[SemanticsProperties.ProgressBarRangeInfo].range
                            node.performSemanticsAction(SemanticsActions.SetProgress) { it(range.start + value.toFloat() * (range.endInclusive - range.start)) }
                        }
                        // As on a phone, the key goes to the window on top (a page or dialog over the activity).
                        "back" -> scenario.onActivity { activity ->
                            val top = windows().lastOrNull()
                            if (top == null || top === activity.window.decorView) activity.onBackPressedDispatcher.onBackPressed()
                            else listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { top.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
                        }
                        "wait" -> pass(((rest.toDoubleOrNull() ?: 1.0) * 1000).toLong())
                        "speaker" -> if (rest == "off") ConnectedAudioSpeaker.disconnect(context) else ConnectedAudioSpeaker.connect(context)
                        "installs" -> shadowOf(context.packageManager).setCanRequestPackageInstalls(rest != "off")
                        "pick" -> scenario.onActivity { check(Gallery.pick(it, File(rest))) { "no image request is open" } }
                        "say" -> Microphone.say(rest)
                        "voices" -> SystemTextToSpeech.install(context, rest.split(Regex("\\s+")).filter(String::isNotEmpty).map(Locale::forLanguageTag))
                        "shot" -> Unit
                        "quit" -> return
                        else -> println("unknown command: $command")
                    }
                }.onFailure { println("failed: ${it.message?.lineSequence()?.firstOrNull()}") }
                settle()
                var asked = false
                scenario.onActivity { asked = PermissionDialog.answer(it) }
                if (asked) settle()
                screen()
                generateSequence { shadowOf(context).nextStartedActivity }.forEach { println("--- opened: ${it.action} ${it.data ?: ""} ${it.type ?: ""}") }
                if (command == "shot") shot()
            }
            shot()
        }
    }

    private fun matches(text: String) = hasText(text) or hasContentDescription(text) or hasTestTag(text)

    /** Lets replies from the stand-ins (on worker threads) reach the main thread, and the UI settle. */
    private fun settle() = pass(1_200)

    /** Time passes for the app (its looper and its Compose clock) as it does for the stand-ins. */
    private fun pass(millis: Long) {
        repeat((millis / 100).toInt()) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.mainClock.advanceTimeBy(100)
        }
        compose.waitForIdle()
    }

    /** Every text on screen, window by window, in reading order. */
    private fun screen() {
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(atLeastOneRootRequired = false).forEach { root ->
            val texts = mutableListOf<Pair<SemanticsNode, String>>()
            fun walk(node: SemanticsNode) {
                val text = node.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" }
                    ?: node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
                text?.takeIf(String::isNotBlank)?.let { texts += node to it }
                node.config.getOrNull(SemanticsProperties.ToggleableState)?.let { texts += node to if (it == ToggleableState.On) "[x]" else "[ ]" }
                if (SemanticsActions.SetProgress in node.config) node.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.let { texts += node to "[slider ${node.config.getOrNull(SemanticsProperties.TestTag).orEmpty()} ${"%.2f".format(it.current)}]" }
                node.children.forEach(::walk)
            }
            walk(root)
            println("--- screen ---")
            texts.sortedWith(compareBy({ it.first.boundsInRoot.top.toInt() / 8 }, { it.first.boundsInRoot.left })).forEach { println(it.second) }
        }
    }

    /** The windows on screen, bottom to top: the activity, then pages, dialogs and menus over it. */
    private fun windows() = WindowManagerGlobal.getInstance().let { global -> global.viewRootNames.mapNotNull(global::getRootView).filter { it.width > 0 && it.height > 0 } }

    /** Draws every window (the activity, then dialogs over it) into one PNG, each where its layout parameters place it. */
    private fun shot() {
        val views = windows()
        val base = views.firstOrNull() ?: return
        val bitmap = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        views.forEach { view ->
            val params = view.layoutParams as? WindowManager.LayoutParams
            val place = Rect()
            Gravity.apply(params?.gravity ?: 0, view.width, view.height, Rect(0, 0, base.width, base.height), params?.x ?: 0, params?.y ?: 0, place, view.layoutDirection)
            // What lies under a dialog that dims behind it shows dimmed, as on the phone.
            if (params != null && params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            canvas.save()
            canvas.translate(place.left.toFloat(), place.top.toFloat())
            view.draw(canvas)
            canvas.restore()
        }
        val file = File("target/launch/screen-${++shots}.png").absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $file")
    }
}
