/*
 * Draws a floating voice assistant: a round orb, and above it a panel showing status, the answer,
 * an area lookup, web sources, equalizer presets, search results and a toolbar. All assistant
 * state lives in AssistantController, and the composables read its fields again on every
 * recomposition. Each button goes through a small private handler that calls one controller method
 * or sets one controller field. Two text drafts, the typed query and the typed area, are
 * remembered in FloatingAssistant and passed down as MutableState, so handlers can read and clear
 * them. Handlers that submit text clear focus and hide the soft keyboard before they call the
 * controller.
 */
package com.pellato.supersound.nativeapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvoza.voice.SyvozaBrowserSearch
import org.json.JSONObject

/**
 * Draws the panel and the orb only while the controller is visible. The caller supplies
 * availableHeight, which caps how tall the panel's scrolling middle section can grow; it defaults
 * to 560dp.
 */
@Composable
fun FloatingAssistant(
    api: Api,
    model: AssistantController,
    modifier: Modifier = Modifier,
    availableHeight: Dp = 560.dp,
) {
    // This return comes before every remember call, so Compose discards both text drafts while the
    // assistant is hidden, and they start empty when it shows again.
    if (!model.visible) return
    val colors = MaterialTheme.colorScheme
    // Draft for the keyboard query field, which onSendClick reads and clears. areaText below is
    // the separate draft for a typed city or district, which onLocationSearchClick reads. Both
    // survive recomposition and are emptied by the presentation-revision effect.
    val text = remember { mutableStateOf("") }
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val areaText = remember { mutableStateOf("") }

    // Every presentation revision starts with empty text, no focus and a hidden keyboard.
    LaunchedEffect(model.presentationRevision) {
        text.value = ""
        areaText.value = ""
        focusManager.clearFocus()
        keyboardController?.hide()
    }

    // Keyed on visibility, so it reruns on each change of model.visible; only the hidden case
    // acts, dropping focus and the keyboard.
    LaunchedEffect(model.visible) {
        if (!model.visible) {
            focusManager.clearFocus()
            keyboardController?.hide()
        }
    }

    // End alignment keeps the orb and the panel against the trailing edge. The panel is capped at
    // 320dp inside this 340dp column, and 12dp separates it from the orb.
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
                // The private handlers are plain functions, so they cannot read composition locals
                // themselves. The context, focus manager and keyboard controller are read here and
                // passed down to them.
                AssistantPanel(model, api, areaText, text, availableHeight, colors, context, focusManager, keyboardController)
            }
        }

        // Orb button
        val density = LocalDensity.current
        // Orb: a 72dp ring with a 62dp gradient disc inside it. A tap calls orbTap, and a long
        // press opens the keyboard through openKeyboard. The semantics block gives it a spoken
        // label that depends on the phase.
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
                // Branch order decides the symbol. Listening wins first. Busy shows a spinner only
                // outside the speaking phase, so with phase "speaking" and busy true the second
                // branch is skipped and the speaker icon is drawn. Any other state falls through
                // to the sleep asset.
                when {
                    model.phase == "listening" -> {
                        val infinite = rememberInfiniteTransition(label = "assistant-wave")
                        // The level runs from 0.4 to 1 over 500ms and back again, repeating for as
                        // long as this branch stays composed.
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
                            // Each bar's height is its base value times the shared level. For
                            // example, the 28 bar is 11.2dp at 0.4 and 28dp at 1, and the 12 bars
                            // range from 4.8dp to 12dp. Because every bar reads the same level,
                            // they all rise and fall together.
                            listOf(12, 22, 28, 22, 12).forEach { height ->
                                val level = wave.value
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

// Assistant panel content: title row, scrollable status/area/results area,
// result tabs and the bottom toolbar with keyboard and wake-word controls.
@Composable
internal fun AssistantPanel(
    controller: AssistantController,
    api: Api,
    locationInput: MutableState<String>,
    inputText: MutableState<String>,
    availableHeight: Dp,
    colorScheme: ColorScheme,
    context: Context,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        modifier =
            Modifier
                .padding(horizontal = 16.dp)
                .padding(top = 4.dp, bottom = 10.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title is chosen in priority order: listening, speaking, busy, then the wake
            // phrases. It is green only while listening and uses the primary colour otherwise.
            Text(
                tr(
                    when {
                        controller.phase == "listening" -> "可以说话"
                        controller.phase == "speaking" -> "我在说话"
                        controller.busy -> "请稍候"
                        else -> "Hi Sound / Hello Sound / Hey Sound"
                    },
                ),
                color = if (controller.phase == "listening") Color(0xFF34C759) else colorScheme.primary,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            // The close button calls controller.close(); whether the panel then disappears depends
            // on what that sets in model.visible.
            TextButton(
                onClick = { onCloseClick(controller) },
                modifier =
                    Modifier
                        .size(44.dp)
                        .testTag("assistant.close"),
                contentPadding = PaddingValues(0.dp),
            ) {
                closeButtonLabel(colorScheme)
            }
        }

        // The scrolling middle section is at least 70dp tall and at most availableHeight minus
        // 210dp, never less than 70dp. With the default 560dp the cap is 350dp. With 250dp the
        // subtraction gives 40dp, which is raised to 70dp.
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            modifier =
                Modifier
                    .heightIn(
                        min = 70.dp,
                        max = (availableHeight - 210.dp).coerceAtLeast(70.dp),
                    )
                    .verticalScroll(rememberScrollState()),
        ) {
            // A non-blank failure replaces the status text and switches to the error colour, so
            // only one of the two is ever shown.
            Text(
                tr(controller.failure.ifBlank { controller.status }),
                color = if (controller.failure.isBlank()) colorScheme.onSurface else colorScheme.error,
                fontSize = 14.sp,
                lineHeight = 20.sp,
                modifier = Modifier.testTag("assistant.status"),
            )
            if (controller.answer.isNotBlank()) {
                Text(controller.answer, color = colorScheme.onSurface, fontSize = 14.sp, lineHeight = 22.sp)
            }
            if (controller.areaLabel.isNotBlank()) {
                Text(
                    "${tr("查询区域")} · ${controller.areaLabel}",
                    color = colorScheme.primary,
                    fontSize = 12.sp,
                    modifier = Modifier.testTag("assistant.location.area"),
                )
            }
            // Area section. While locatingArea is true, only the spinner row shows. Otherwise,
            // when showsAreaPrompt is set, it shows the optional usage hint, the current-location
            // button, a text field for a typed area, a search button, and a settings link if
            // permission was denied.
            if (controller.locatingArea) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.testTag("assistant.location.progress"),
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = colorScheme.primary,
                        strokeWidth = 2.dp,
                    )
                    Text(
                        tr("正在获取所在区域"),
                        color = colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                    )
                }
            } else if (controller.showsAreaPrompt) {
                if (controller.showsAreaUsageHint) {
                    Text(
                        tr("仅将城市和区县提供给搜索服务；也可手动输入，不持续定位。"),
                        color = colorScheme.onSurface.copy(alpha = 0.75f),
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                    )
                }
                // Disabled while the controller is busy, like the area field and the search button
                // below, so no second lookup can start during a request.
                TextButton(
                    onClick = { onAreaRequestClick(focusManager, keyboardController, controller) },
                    enabled = !controller.busy,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 44.dp)
                            .testTag("assistant.location.request"),
                ) {
                    areaRequestLabel(colorScheme)
                }
                // The field writes into the shared areaText draft. Its decoration draws a
                // placeholder only while the draft is blank.
                BasicTextField(
                    value = locationValue(locationInput),
                    onValueChange = { onLocationInputChange(locationInput, it) },
                    enabled = !controller.busy,
                    singleLine = true,
                    textStyle = TextStyle(color = colorScheme.onSurface, fontSize = 14.sp),
                    cursorBrush = SolidColor(colorScheme.primary),
                    decorationBox = { innerTextField ->
                        locationInputDecoration(colorScheme, locationInput, innerTextField)
                    },
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 44.dp)
                            .background(colorScheme.onSurface.copy(alpha = 0.08f), RoundedCornerShape(9.dp))
                            .padding(10.dp)
                            .testTag("assistant.location.input"),
                )
                // Enabled only when the controller is idle and the area draft has non-blank text;
                // a draft of only spaces keeps the button disabled.
                TextButton(
                    onClick = {
                        onLocationSearchClick(focusManager, keyboardController, controller, locationInput)
                    },
                    enabled = !controller.busy && locationValue(locationInput).isNotBlank(),
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 44.dp)
                            .testTag("assistant.location.search"),
                ) {
                    searchLabel(colorScheme)
                }
                // Offered only after a denied location permission. It sends the user to the app's
                // system settings page through onPermissionHintClick.
                if (controller.areaPermissionDenied) {
                    TextButton(
                        onClick = { onPermissionHintClick(context) },
                        modifier =
                            Modifier
                                .heightIn(min = 44.dp)
                                .testTag("assistant.location.settings"),
                    ) {
                        settingsLabel(colorScheme)
                    }
                }
            }
            // webSources is read as an org.json array. Entries that are not JSON objects are
            // skipped, but the index keeps counting, so test tags follow array positions. For
            // example, an array of object, number, object yields tags source.0 and source.2.
            for (index in 0 until controller.webSources.length()) {
                val source = controller.webSources.optJSONObject(index) ?: continue
                TextButton(
                    onClick = { onWebSourceClick(context, source) },
                    contentPadding = PaddingValues(0.dp),
                    modifier = Modifier.testTag("assistant.web.source.$index"),
                ) {
                    webSourceLabel(source, colorScheme)
                }
            }
            if (controller.notice.isNotBlank()) {
                Text(tr(controller.notice), color = colorScheme.onSurface.copy(alpha = 0.65f), fontSize = 11.sp)
            }

            // Equalizer presets are laid out three per row. Each button takes equal weight, so a
            // short last row has wider buttons. Seven presets give rows of 3, 3 and 1, and the
            // single last button fills the whole row.
            if (controller.choosingPreset) {
                SpeakerActions.equalizers.chunked(3).forEach { row ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        row.forEach { action ->
                            TextButton(
                                onClick = { onSpeakerActionClick(controller, action) },
                                enabled = !controller.busy,
                                modifier =
                                    Modifier
                                        .weight(1f)
                                        .heightIn(min = 40.dp)
                                        .background(colorScheme.onSurface.copy(alpha = 0.08f), RoundedCornerShape(9.dp)),
                            ) {
                                speakerActionLabel(action, colorScheme)
                            }
                        }
                    }
                }
            }

            // Expanded mode shows a header of the query and the total, then one row per track.
            // Rows are clickable only while canSelectCandidate is true, and each row's test tag
            // carries track.id.
            if (controller.expanded) {
                Text(
                    tr("${controller.query} · ${controller.total}"),
                    color = colorScheme.onSurface.copy(alpha = 0.65f),
                    fontSize = 11.sp,
                )
                controller.rows.forEach { track ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .clickable(enabled = controller.canSelectCandidate) { onTrackClick(controller, track) }
                                .testTag("assistant.result.${track.id}"),
                    ) {
                        // Cover image for the track, clipped to a 36dp circle.
                        NativeCover(api = api, track = track, modifier = Modifier.size(36.dp).clip(CircleShape))
                        Column(
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                            modifier = Modifier.weight(1f),
                        ) {
                            Text(track.displayTitle, color = colorScheme.onSurface, fontSize = 13.sp)
                            Text(
                                tr(categoryLabel(track.category)),
                                color = colorScheme.onSurface.copy(alpha = 0.6f),
                                fontSize = 10.sp,
                            )
                        }
                        TabSymbol(17, colorScheme.onSurface, 12.dp)
                    }
                }
                // An empty result list shows placeholder text in place of rows; the header above
                // is still shown.
                if (controller.rows.isEmpty()) {
                    Text(tr("暂无声音"), color = colorScheme.onSurface.copy(alpha = 0.6f), fontSize = 12.sp)
                }
            }

            // The typed-query row appears only when the keyboard mode is on and the controller
            // does not need an area, so a pending area request hides it even in keyboard mode.
            if (controller.keyboard && !controller.needsArea) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    BasicTextField(
                        value = inputValue(inputText),
                        onValueChange = { onInputChange(inputText, it) },
                        singleLine = true,
                        textStyle = TextStyle(color = colorScheme.onSurface, fontSize = 14.sp),
                        cursorBrush = SolidColor(colorScheme.primary),
                        decorationBox = { innerTextField -> inputDecoration(colorScheme, inputText, innerTextField) },
                        modifier =
                            Modifier
                                .weight(1f)
                                .heightIn(min = 44.dp)
                                .background(colorScheme.onSurface.copy(alpha = 0.08f), RoundedCornerShape(9.dp))
                                .padding(10.dp)
                                .testTag("assistant.input"),
                    )
                    // Whether the button is enabled depends only on the draft being non-blank.
                    // sendLabel also greys the text while busy, but busy does not disable the
                    // button.
                    TextButton(
                        onClick = { onSendClick(focusManager, keyboardController, controller, inputText) },
                        enabled = inputValue(inputText).isNotBlank(),
                        modifier =
                            Modifier
                                .heightIn(min = 44.dp)
                                .testTag("assistant.send"),
                    ) {
                        sendLabel(controller, colorScheme, inputText)
                    }
                }
            }
        }

        // Tab row under the results. The More button appears only on the results tab when hasMore
        // is true, and it is disabled while busy.
        if (controller.expanded) {
            Row(
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
                modifier = Modifier.fillMaxWidth(),
            ) {
                TextButton(
                    onClick = { onResultsTabClick(controller) },
                    modifier = Modifier.testTag("assistant.resultsTab"),
                ) {
                    resultsTabLabel(controller, colorScheme)
                }
                TextButton(
                    onClick = { onQueueTabClick(controller) },
                    modifier = Modifier.testTag("assistant.queueTab"),
                ) {
                    queueTabLabel(controller, colorScheme)
                }
                if (!controller.queueTab && controller.hasMore) {
                    TextButton(onClick = { onLoadMoreClick(controller) }, enabled = !controller.busy) {
                        loadMoreLabel(colorScheme)
                    }
                }
            }
        }

        // Divider that separates the scrolling content and tabs from the bottom toolbar.
        HorizontalDivider(color = colorScheme.onSurface.copy(alpha = 0.15f))
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 36.dp),
        ) {
            TextButton(
                onClick = { onKeyboardClick(controller) },
                modifier = Modifier.testTag("assistant.keyboard"),
            ) {
                keyboardLabel(colorScheme)
            }
            Spacer(Modifier.weight(1f))
            // When wake is enabled but not ready, a retry button takes the place of the label and
            // switch. Otherwise the switch mirrors wakeEnabled, and flipping it calls setWake.
            if (controller.wakeEnabled && !controller.wakeReady) {
                TextButton(onClick = { onWakeRetryClick(controller) }) {
                    wakeRetryLabel(colorScheme)
                }
            } else {
                Text(tr("语音唤醒"), color = colorScheme.onSurface, fontSize = 11.sp)
                Switch(
                    checked = controller.wakeEnabled,
                    onCheckedChange = { onWakeToggle(controller, it) },
                    modifier = Modifier.scale(0.85f),
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = colorScheme.onPrimary,
                        checkedTrackColor = colorScheme.primary,
                    ),
                )
            }
            // The settings shortcut appears only in the failed phase, and only when the failure
            // text contains one of the two fixed substrings. It therefore depends on the exact
            // wording the controller writes into failure.
            if (controller.phase == "failed" &&
                (controller.failure.contains("麦克风") || controller.failure.contains("语音唤醒"))
            ) {
                IconButton(
                    onClick = { onPermissionHintClick(context) },
                    modifier = Modifier
                        .size(30.dp)
                        .semantics { permissionHintSemantics() },
                ) {
                    permissionHintIcon(colorScheme)
                }
            }
        }
    }
}

@Composable
private fun RowScope.sendLabel(
    controller: AssistantController,
    scheme: ColorScheme,
    draft: MutableState<String>
) {
    // Grey while busy or while the draft is blank, and primary colour otherwise.
    Text(
        tr("发送"),
        color = if (controller.busy || draft.value.isBlank()) Color.Gray else scheme.primary,
        fontSize = 14.sp
    )
}

// Clears the input, drops focus and the keyboard, then sends the typed text.
private fun onSendClick(manager: FocusManager, keyboard: SoftwareKeyboardController?, controller: AssistantController, draft: MutableState<String>) {
    // The text is captured before the draft is cleared, so the controller receives what was typed
    // even though the field is emptied first.
    val query = draft.value
    draft.value = ""
    manager.clearFocus()
    keyboard?.hide()
    controller.sendText(query)
}

@Composable
private fun RowScope.resultsTabLabel(controller: AssistantController, scheme: ColorScheme) {
    Text(
        tr("搜索结果"),
        color = if (!controller.queueTab) scheme.primary else scheme.onSurfaceVariant,
        fontSize = 12.sp
    )
}

/**
 * Setting queueTab to false shows results, highlights this tab's label and allows the More button
 * to appear.
 */
private fun onResultsTabClick(controller: AssistantController) {
    controller.queueTab = false
}

@Composable
private fun RowScope.queueTabLabel(controller: AssistantController, scheme: ColorScheme) {
    Text(
        tr("播放队列"),
        color = if (controller.queueTab) scheme.primary else scheme.onSurfaceVariant,
        fontSize = 12.sp
    )
}

/**
 * With queueTab true the queue label is highlighted and the More button is hidden.
 */
private fun onQueueTabClick(controller: AssistantController) {
    controller.queueTab = true
}

@Composable
private fun RowScope.loadMoreLabel(scheme: ColorScheme) {
    Text(tr("更多"), color = scheme.primary, fontSize = 12.sp)
}

/**
 * Asks the controller for the next page; the button calling this is disabled while busy.
 */
private fun onLoadMoreClick(controller: AssistantController) {
    controller.more()
}

@Composable
private fun RowScope.keyboardLabel(scheme: ColorScheme) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        TabSymbol(13, scheme.onSurface, 14.dp)
        Text(tr("输入"), color = scheme.onSurface, fontSize = 12.sp)
    }
}

/**
 * Same call as a long press on the orb, so both paths open the keyboard the same way.
 */
private fun onKeyboardClick(controller: AssistantController) {
    controller.openKeyboard()
}

@Composable
private fun RowScope.wakeRetryLabel(scheme: ColorScheme) {
    Text(tr("启用语音唤醒"), color = scheme.onSurface, fontSize = 12.sp)
}

/**
 * This goes through setWake, unlike onWakeRetryClick, which goes through enableWake.
 */
private fun onWakeToggle(controller: AssistantController, enabled: Boolean) {
    controller.setWake(enabled)
}

/**
 * Shown only when wake is enabled but not ready, so this retries enabling rather than toggling.
 */
private fun onWakeRetryClick(controller: AssistantController) {
    controller.enableWake()
}

/**
 * Opens the system app-details settings screen for this package, built from a package: URI with
 * the app's package name. The microphone hint and the location-settings button both use it.
 */
private fun onPermissionHintClick(context: Context) {
    context.startActivity(
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${context.packageName}")
        )
    )
}

@Composable
private fun permissionHintIcon(scheme: ColorScheme) {
    SystemSymbol(
        android.R.drawable.ic_menu_preferences,
        scheme.onSurface,
        20.dp
    )
}

/**
 * Spoken label for the 30dp permission icon, which has no visible text.
 */
private fun SemanticsPropertyReceiver.permissionHintSemantics() {
    contentDescription = tr("打开系统设置")
}

/**
 * The spoken label changes while listening, so the orb announces that a tap ends speaking in that
 * phase.
 */
private fun SemanticsPropertyReceiver.orbSemantics(controller: AssistantController) {
    contentDescription = tr(if (controller.phase == "listening") "结束说话" else "AI 语音小球")
}

private fun onOrbLongClick(controller: AssistantController) {
    controller.openKeyboard()
}

/**
 * The effect of a tap, such as starting or stopping listening, is decided entirely inside orbTap.
 */
private fun onOrbClick(controller: AssistantController) {
    controller.orbTap()
}

private fun onCloseClick(controller: AssistantController) = controller.close()

@Composable
private fun RowScope.closeButtonLabel(scheme: ColorScheme) {
    TabSymbol(12, scheme.onSurface, 18.dp)
}

/**
 * Drops focus and hides the keyboard before the controller starts a location lookup, so the
 * keyboard does not stay over the progress row.
 */
private fun onAreaRequestClick(focusManager: FocusManager, keyboardController: SoftwareKeyboardController?, assistantController: AssistantController) {
    focusManager.clearFocus()
    keyboardController?.hide()
    assistantController.useCurrentLocation()
}

@Composable
private fun RowScope.areaRequestLabel(scheme: ColorScheme) {
    Text(tr("使用当前位置"), color = scheme.primary)
}

/**
 * Plain accessors over the area draft, kept separate so the field and the search button's enabled
 * check read the same value.
 */
private fun locationValue(areaText: MutableState<String>) = areaText.value

private fun onLocationInputChange(areaText: MutableState<String>, value: String) { areaText.value = value }

@Composable
private fun locationInputDecoration(scheme: ColorScheme, areaText: MutableState<String>, inner: @Composable () -> Unit) {
    Box {
        // Placeholder while the area field is empty
        if (areaText.value.isBlank()) {
            Text(tr("输入城市或区县"), color = scheme.onSurface.copy(alpha = 0.5f), fontSize = 14.sp)
        }
        inner()
    }
}

/**
 * Submits the area draft as it is. Unlike onSendClick, the draft is not cleared here; it stays
 * until the next presentation revision or until the assistant is hidden.
 */
private fun onLocationSearchClick(focusManager: FocusManager, keyboardController: SoftwareKeyboardController?, assistantController: AssistantController, areaText: MutableState<String>) {
    focusManager.clearFocus()
    keyboardController?.hide()
    assistantController.useAreaText(areaText.value)
}

@Composable
private fun RowScope.searchLabel(scheme: ColorScheme) {
    Text(tr("按此区域查询"), color = scheme.primary)
}

@Composable
private fun RowScope.settingsLabel(scheme: ColorScheme) {
    Text(tr("打开定位设置"), color = scheme.primary)
}

/**
 * Opens the source only when the context is an Activity; with any other context the click does
 * nothing. The URL comes from optString, so a missing key gives optString's default rather than an
 * exception.
 */
private fun onWebSourceClick(context: Context, source: JSONObject) {
    (context as? Activity)?.let { activity ->
        SyvozaBrowserSearch.openSource(activity, source.optString("url"))
    }
}

@Composable
private fun RowScope.webSourceLabel(source: JSONObject, scheme: ColorScheme) {
    // The label joins a fixed prefix with the source title and is clipped to two lines.
    Text(tr("查看来源") + " · " + source.optString("title"), color = scheme.primary, fontSize = 11.sp, maxLines = 2)
}

// Preset action ids are prefixed with "eq."
private fun onSpeakerActionClick(assistantController: AssistantController, action: SpeakerAction) = assistantController.selectPreset(action.id.removePrefix("eq."))

@Composable
private fun RowScope.speakerActionLabel(action: SpeakerAction, scheme: ColorScheme) {
    Text(tr(action.title), color = scheme.onSurface, fontSize = 12.sp)
}

/**
 * Hands the whole Track to the controller; the row that calls this is clickable only while
 * canSelectCandidate is true.
 */
private fun onTrackClick(assistantController: AssistantController, track: Track) = assistantController.select(track)

/**
 * Accessor and setter over the query draft. The send button's enabled check and the field both
 * read through inputValue.
 */
private fun inputValue(queryText: MutableState<String>) = queryText.value

private fun onInputChange(queryText: MutableState<String>, value: String) { queryText.value = value }

@Composable
private fun inputDecoration(scheme: ColorScheme, queryText: MutableState<String>, inner: @Composable () -> Unit) {
    Box {
        // Placeholder while the query field is empty
        if (queryText.value.isBlank()) {
            Text(tr("想说什么？"), color = scheme.onSurface.copy(alpha = 0.5f), fontSize = 14.sp)
        }
        inner()
    }
}
