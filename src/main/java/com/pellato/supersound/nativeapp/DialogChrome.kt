package com.pellato.supersound.nativeapp

import android.graphics.Color
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider

/**
 * Called first inside a full-screen Dialog (usePlatformDefaultWidth and decorFitsSystemWindows
 * off): the dialog window fills the screen, is not dimmed and draws under transparent system bars,
 * so the page's own insets padding places the content.
 */
@Composable
fun DialogChrome() {
    val window = (LocalView.current.parent as? DialogWindowProvider)?.window
    SideEffect {
        window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setDimAmount(0f)
            statusBarColor = Color.TRANSPARENT
            navigationBarColor = Color.TRANSPARENT
        }
    }
}
