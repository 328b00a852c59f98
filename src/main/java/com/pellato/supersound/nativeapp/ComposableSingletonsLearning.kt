/*
 * Holds reusable Compose content lambdas as vals of one object, so each lambda is created once and
 * the same instance is passed on every recomposition. Lambdas typed RowScope.() -> Unit fit
 * Material 3 button content slots, and the plain () -> Unit ones fit icon, title and text slots.
 * Every label string goes through tr before it reaches Text. Theme colours are read inside the
 * lambda bodies, so they follow the MaterialTheme in effect wherever the lambda is invoked.
 */
package com.pellato.supersound.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Its vals are set up on first access and then shared for the life of the process. None of these
 * lambdas can hold per-screen state; anything that varies must come from composition locals such
 * as MaterialTheme.
 */
internal object ComposableSingletonsLearning {

    /**
     * The colour is looked up on each invocation, not at initialization, because
     * MaterialTheme.colorScheme is read inside the composable body.
     */
    internal val historyIcon: @Composable () -> Unit = {
        TabSymbol(28, MaterialTheme.colorScheme.onSurface, 22.dp)
    }

    internal val retryPendingText: @Composable RowScope.() -> Unit = {
        Text(tr("\u91cd\u8bd5\u4e0a\u4e00\u53e5"))
    }

    internal val discardPendingText: @Composable RowScope.() -> Unit = {
        Text(tr("\u653e\u5f03\u4e0a\u4e00\u53e5"))
    }

    internal val discardFailedText: @Composable RowScope.() -> Unit = {
        Text(tr("\u653e\u5f03\u5931\u8d25\u7684\u8bed\u53e5\u5e76\u91cd\u65b0\u8f93\u5165"))
    }

    internal val interruptReadingText: @Composable RowScope.() -> Unit = {
        Text(tr("\u6253\u65ad\u6717\u8bfb"))
    }

    /**
     * Uses the theme's error colour, as endScenarioText does, so a change to that colour affects
     * both end labels.
     */
    internal val endPracticeText: @Composable RowScope.() -> Unit = {
        Text(tr("\u7ed3\u675f\u7ec3\u4e60"), color = MaterialTheme.colorScheme.error)
    }

    internal val lookupText: @Composable RowScope.() -> Unit = {
        Text(tr("\u67e5\u8be2"))
    }

    /**
     * ic_btn_speak_now is a platform drawable from android.R. It is passed to SystemSymbol
     * together with the onSurface colour.
     */
    internal val recordIcon: @Composable () -> Unit = {
        SystemSymbol(android.R.drawable.ic_btn_speak_now, MaterialTheme.colorScheme.onSurface)
    }

    internal val deleteIcon: @Composable () -> Unit = {
        SystemSymbol(android.R.drawable.ic_menu_delete, MaterialTheme.colorScheme.onSurface)
    }

    internal val reloadText: @Composable RowScope.() -> Unit = {
        Text(tr("\u91cd\u65b0\u52a0\u8f7d"))
    }

    internal val rephraseText: @Composable RowScope.() -> Unit = {
        Text(tr("\u91cd\u65b0\u8868\u8fbe"))
    }

    /**
     * Has the same escaped text as interruptReadingText but is a separate lambda, so editing one
     * label leaves the other unchanged.
     */
    internal val interruptScenarioText: @Composable RowScope.() -> Unit = {
        Text(tr("\u6253\u65ad\u6717\u8bfb"))
    }

    /**
     * Has the same escaped text as retryPendingText and is kept apart from it in the same way.
     */
    internal val retryScenarioText: @Composable RowScope.() -> Unit = {
        Text(tr("\u91cd\u8bd5\u4e0a\u4e00\u53e5"))
    }

    internal val endScenarioText: @Composable RowScope.() -> Unit = {
        Text(tr("\u7ed3\u675f\u7ec3\u4e60\u5e76\u67e5\u770b\u603b\u7ed3"), color = MaterialTheme.colorScheme.error)
    }

    internal val stagesText: @Composable RowScope.() -> Unit = {
        Text(tr("\u9636\u6bb5\u4e0e\u53c2\u8003\u8868\u8fbe"))
    }

    /**
     * Does nothing, so a required slot can be filled with no content; emptySlot below behaves
     * identically.
     */
    internal val emptyContent: @Composable () -> Unit = {}

    /**
     * Sized explicitly at 20.sp with a 24.sp line height, which gives 4.sp of leading, instead of
     * the size from the ambient text style.
     */
    internal val historyTitle: @Composable () -> Unit = {
        Text(tr("\u7ec3\u4e60\u5386\u53f2"), fontSize = 20.sp, lineHeight = 24.sp)
    }

    internal val deleteRecordText: @Composable RowScope.() -> Unit = {
        Text(tr("\u5220\u9664\u8fd9\u6761\u8bb0\u5f55"))
    }

    internal val loadMoreText: @Composable RowScope.() -> Unit = {
        Text(tr("\u52a0\u8f7d\u66f4\u591a"))
    }

    internal val clearHistoryText: @Composable RowScope.() -> Unit = {
        Text(tr("\u6e05\u7a7a\u5386\u53f2"))
    }

    internal val emptySlot: @Composable () -> Unit = {}

    internal val confirmClearText: @Composable RowScope.() -> Unit = {
        Text(tr("\u6e05\u7a7a"))
    }

    internal val clearHistoryTitle: @Composable () -> Unit = {
        Text(tr("\u6e05\u7a7a\u7ec3\u4e60\u5386\u53f2\uff1f"))
    }

    internal val clearHistoryMessage: @Composable () -> Unit = {
        Text(tr("\u6e05\u7a7a\u540e\u65e0\u6cd5\u6062\u590d\u3002\u4fdd\u7559\u7684\u5355\u8bcd\u4e0d\u4f1a\u5220\u9664\u3002"))
    }

    /**
     * Has the same text as cancelDiscardText, but each dialog keeps its own instance.
     */
    internal val cancelClearText: @Composable RowScope.() -> Unit = {
        Text(tr("\u53d6\u6d88"))
    }

    internal val discardMessage: @Composable () -> Unit = {
        Text(tr("\u670d\u52a1\u5668\u53ef\u80fd\u5df2\u4fdd\u5b58\u6b64\u53e5\uff1b\u653e\u5f03\u540e\u4ecd\u53ef\u5728\u5386\u53f2\u8bb0\u5f55\u4e2d\u67e5\u770b\uff0c\u5e94\u7528\u4e0d\u4f1a\u81ea\u52a8\u91cd\u590d\u53d1\u9001\u3002"))
    }

    internal val cancelDiscardText: @Composable RowScope.() -> Unit = {
        Text(tr("\u53d6\u6d88"))
    }

    internal val discardTitle: @Composable () -> Unit = {
        Text(tr("\u653e\u5f03\u4e0a\u4e00\u6761\u7ed3\u679c\uff1f"))
    }

    internal val confirmDiscardText: @Composable RowScope.() -> Unit = {
        Text(tr("\u786e\u8ba4\u653e\u5f03"))
    }

    internal val rerecordText: @Composable RowScope.() -> Unit = {
        Text(tr("\u91cd\u65b0\u5f55\u97f3"))
    }

    /**
     * At 12.sp, this label and speakTranslationText are smaller than the other labels here, which
     * use the default size.
     */
    internal val speakTranscriptText: @Composable RowScope.() -> Unit = {
        Text(tr("\u6717\u8bfb\u539f\u6587"), fontSize = 12.sp)
    }

    internal val speakTranslationText: @Composable RowScope.() -> Unit = {
        Text(tr("\u6717\u8bfb\u8bd1\u6587"), fontSize = 12.sp)
    }

    internal val finishRecordText: @Composable RowScope.() -> Unit = {
        Text(tr("\u5b8c\u6210"))
    }

    internal val retryLookupText: @Composable RowScope.() -> Unit = {
        Text(tr("\u91cd\u8bd5"))
    }

    internal val speakWordText: @Composable RowScope.() -> Unit = {
        Text(tr("\u6717\u8bfb\u5355\u8bcd"))
    }

    internal val speakExampleText: @Composable RowScope.() -> Unit = {
        Text(tr("\u6717\u8bfb\u4f8b\u53e5"))
    }
}
