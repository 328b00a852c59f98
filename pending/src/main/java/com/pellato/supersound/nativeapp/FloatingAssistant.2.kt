package com.pellato.supersound.nativeapp

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
            Text(
                tr(
                    when {
                        // Branch order sets priority: listening beats speaking, and both beat
                        // busy. A busy controller in either of those phases still shows the phase
                        // text.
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
            // The fixed 44dp size with zero padding keeps a full touch target around a small
            // label.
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

        // Only this middle column scrolls. The title row, result tabs and bottom toolbar stay
        // outside it, so they remain visible however long the status, results or location prompt
        // grow.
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
            // A non-blank failure replaces the status text entirely and switches the colour to
            // error. Status is shown only while failure is blank.
            Text(
                tr(controller.failure.ifBlank { controller.status }),
                color = if (controller.failure.isBlank()) colorScheme.onSurface else colorScheme.error,
                fontSize = 14.sp,
                lineHeight = 20.sp,
                modifier = Modifier.testTag("assistant.status"),
            )
            if (controller.answer.isNotBlank()) {
                // The answer is shown as-is without tr, unlike status, failure and notice.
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
            // The progress row and the area prompt are mutually exclusive. While locatingArea is
            // true, the hint, request button, manual input and settings button are all hidden.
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
                // The usage hint is optional within the prompt. The request button and manual
                // input show regardless of showsAreaUsageHint.
                if (controller.showsAreaUsageHint) {
                    Text(
                        tr("仅将城市和区县提供给搜索服务；也可手动输入，不持续定位。"),
                        color = colorScheme.onSurface.copy(alpha = 0.75f),
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                    )
                }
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
                // The manual area field is locked while busy, so the text cannot change during a
                // search it started.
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
                // Search needs both an idle controller and non-blank location text.
                // Whitespace-only input keeps it disabled.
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
                // The settings shortcut appears only inside the area prompt and only after
                // permission was denied, so it vanishes once locating starts.
                if (controller.areaPermissionDenied) {
                    TextButton(
                        onClick = { onOpenSettingsClick(context) },
                        modifier =
                            Modifier
                                .heightIn(min = 44.dp)
                                .testTag("assistant.location.settings"),
                    ) {
                        settingsLabel(colorScheme)
                    }
                }
            }
            // webSources is read as a JSON array. Entries that are not objects make optJSONObject
            // return null and are skipped, so the index in each test tag can have gaps.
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

            if (controller.choosingPreset) {
                // Buttons are laid out three per row, and each takes weight 1f. A short final row,
                // such as the single leftover from seven presets, stretches its buttons across the
                // full width.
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

            if (controller.expanded) {
                Text(
                    tr("${controller.query} · ${controller.total}"),
                    color = colorScheme.onSurface.copy(alpha = 0.65f),
                    fontSize = 11.sp,
                )
                // Rows become clickable only when canSelectCandidate is true. Each row's test tag
                // uses the track id, so duplicate ids in rows would give duplicate tags.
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
                        // The cover is clipped to a circle after sizing, so the 36dp box is what
                        // gets rounded.
                        NativeCover(api = api, track = track, modifier = Modifier.size(36.dp).clip(CircleShape))
                        Column(
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                            modifier = Modifier.weight(1f),
                        ) {
                            Text(track.getDisplayTitle(), color = colorScheme.onSurface, fontSize = 13.sp)
                            Text(
                                tr(track.category.categoryLabel()),
                                color = colorScheme.onSurface.copy(alpha = 0.6f),
                                fontSize = 10.sp,
                            )
                        }
                        TabSymbol(17, colorScheme.onSurface, 12.dp)
                    }
                }
                // The empty message sits under the query/total line, so the header is still shown
                // when there are no results.
                if (controller.rows.isEmpty()) {
                    Text(tr("暂无声音"), color = colorScheme.onSurface.copy(alpha = 0.6f), fontSize = 12.sp)
                }
            }

            // The typed-input row is hidden whenever an area is still needed, even with the
            // keyboard toggled on. This leaves the location field as the only text entry.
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
                    // Unlike the location search, send is not disabled while busy. It depends only
                    // on the input holding non-blank text.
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
                // Load more appears only on the results tab while the controller reports more
                // pages, and it is disabled while busy.
                if (!controller.queueTab && controller.hasMore) {
                    TextButton(onClick = { onLoadMoreClick(controller) }, enabled = !controller.busy) {
                        loadMoreLabel(colorScheme)
                    }
                }
            }
        }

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
            // The spacer pushes the wake controls and permission hint to the end of the toolbar,
            // away from the keyboard button.
            Spacer(Modifier.weight(1f))
            // When wake is enabled but not ready, the retry button takes the place of the label
            // and switch, so the switch cannot be reached until wakeReady becomes true or
            // wakeEnabled becomes false.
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
            // The permission hint depends on matching substrings in the untranslated failure text.
            // If that wording changes, the icon stops appearing even in the failed phase.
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
