package com.pellato.supersound.nativeapp

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun FloatingAssistant(
    api: Api,
    model: AssistantController,
    modifier: Modifier = Modifier,
    width: Dp = 560.dp,
) {
    // Returning before any remember call means text and areaText are discarded while hidden, so
    // reopening starts with empty input.
    if (!model.visible) return
    val colors = MaterialTheme.colorScheme
    var text by remember { mutableStateOf("") }
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    var areaText by remember { mutableStateOf("") }

    // Every presentation revision starts with empty text, no focus and a hidden keyboard.
    LaunchedEffect(model.presentationRevision) {
        text = ""
        areaText = ""
        focusManager.clearFocus()
        // The keyboard controller can be null when no software keyboard is available; hiding is
        // then skipped.
        keyboardController?.hide()
    }

    LaunchedEffect(model.visible) {
        if (!model.visible) {
            focusManager.clearFocus()
            keyboardController?.hide()
        }
    }

    // End alignment keeps the panel and the orb lined up on the right edge; the panel is capped at
    // 320dp inside this 340dp column.
    Column(
        modifier = modifier.widthIn(max = 340.dp),
        horizontalAlignment = Alignment.End,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (model.visible) {
            Surface(
                modifier = Modifier
                    .widthIn(max = 320.dp)
                    .border(1.dp, colors.primary.copy(alpha = 0.25f), RoundedCornerShape(20.dp)),
                shape = RoundedCornerShape(20.dp),
                color = colors.surface,
                shadowElevation = 12.dp,
            ) {
                assistantSurfaceContent(width, model, colors, focusManager, keyboardController, context, areaText, api, text)
            }
        }

        // Orb button
        val density = LocalDensity.current
        // The 72dp ring with a 1dp border surrounds a 62dp inner disc, leaving a 5dp gap on each
        // side. Long press and tap are routed to separate handlers.
        Box(
            modifier = Modifier
                .size(72.dp)
                .border(1.dp, Color.Cyan.copy(alpha = 0.35f), CircleShape)
                .testTag("assistant.orb")
                .semantics { orbSemantics(model) }
                .combinedClickable(
                    onLongClick = { onOrbLongClick(model) },
                    onClick = { onOrbClick(model) },
                ),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .size(62.dp)
                    .background(
                        Brush.radialGradient(
                            colors = listOf(Color(0xFFC4FAF5), Color(0xFF4CBFE0), Color(0xFF4252B2)),
                            center = Offset(with(density) { 12.dp.toPx() }, with(density) { 8.dp.toPx() }),
                            radius = with(density) { 72.dp.toPx() },
                        ),
                        CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // Branch order sets precedence: listening beats busy, busy shows the spinner
                // unless speaking, and speaking shows the speaker icon.
                when {
                    model.phase == "listening" -> {
                        val infinite = rememberInfiniteTransition(label = "assistant-wave")
                        // The value swings between 0.4 and 1 over 500ms in each direction, so one
                        // full cycle takes one second.
                        val wave = infinite.animateFloat(
                            initialValue = 0.4f,
                            targetValue = 1f,
                            animationSpec = infiniteRepeatable(
                                animation = tween(500),
                                repeatMode = RepeatMode.Reverse,
                            ),
                            label = "wave",
                        )
                        // Bar heights follow the animated wave value.
                        Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Every bar scales by the same level, which keeps the symmetric
                            // profile. For example, a level of 0.5 turns 12, 22, 28, 22, 12 into
                            // 6, 11, 14, 11, 6 dp.
                            listOf(12, 22, 28, 22, 12).forEach { height ->
                                val level = waveLevel(wave)
                                Box(
                                    modifier = Modifier
                                        .width(3.dp)
                                        .height((height * level).dp)
                                        .background(Color.White.copy(alpha = 0.9f), RoundedCornerShape(2.dp)),
                                )
                            }
                        }
                    }
                    model.busy && model.phase != "speaking" -> {
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            color = Color.White,
                            strokeWidth = 2.dp,
                        )
                    }
                    model.phase == "speaking" -> {
                        SystemSymbol(id = android.R.drawable.ic_lock_silent_mode_off, color = Color.White, size = 25.dp)
                    }
                    else -> {
                        DesignAsset("nav_sleep_dark", Modifier.size(25.dp), null, Color.White)
                    }
                }
            }
        }
    }
}
