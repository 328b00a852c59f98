package com.pellato.supersound.nativeapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun AboutUsDialog(api: Api, close: () -> Unit) {
    // Kept with remember so typed text survives recomposition; back() reads and clears this same
    // state.
    val state = remember { mutableStateOf("") }
    // Back clears the entered text first; only an empty text closes the page.
    val back = remember(close) { { if (aboutUsText(state).isEmpty()) close() else setAboutUsText(state, "") } }
    AccountPage(back) { aboutUsPageContent(api, state, close) }
}

private fun aboutUsText(state: MutableState<String>): String = state.value
