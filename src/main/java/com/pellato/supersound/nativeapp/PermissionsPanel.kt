/*
 * Builds a full-screen permissions dialog in Compose that lists microphone, Bluetooth, location
 * and voice wake status, and hands each user action back to the caller through plain callbacks.
 * PermissionsLayout reads a PermissionsLayoutState, picks colors for the theme, and places its
 * rows inside PermissionsSheet, which supplies the dialog, the inset padding and a
 * PermissionsHeader with a done button. Each row is a PermissionSection whose icon comes from
 * PermissionSymbol and whose optional button is a PermissionAction, and PermissionDivider
 * separates the rows. The key string passed to a section picks its icon and also forms its test
 * tags, so each key must match a case that PermissionSymbol draws.
 */
package com.pellato.supersound.nativeapp

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.math.cos
import kotlin.math.sin

/**
 * Renders the permission list from state and never changes a permission itself: every button only
 * calls one of the passed callbacks. The header done button and a dialog dismiss request both call
 * close. When aiEnabled is false, only the Bluetooth row remains, with no dividers around it.
 */
@Composable
fun PermissionsLayout(
    state: PermissionsLayoutState,
    requestMicrophone: () -> Unit,
    openBluetooth: () -> Unit,
    openSystemSettings: () -> Unit,
    close: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // Dark mode is taken from the background luminance rather than a system flag, so any theme
    // whose background is below 0.5 luminance gets the dark accent, page and card colors.
    val darkScreen = colors.background.luminance() < 0.5f
    val accent = if (darkScreen) Color(0xFF64B5FF) else Color(0xFF0064BE)
    val screenBackground = if (darkScreen) Color(0xFF111111) else Color(0xFFF8F8F8)
    // The page color and the card color inside it differ in both themes, so the card stands out
    // from the page.
    PermissionsSheet(
        onDismiss = close,
        color = screenBackground,
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .testTag("permissions.screen"),
            contentAlignment = Alignment.TopCenter,
        ) {
            // The 560dp cap comes before fillMaxWidth, so the column fills narrow screens but
            // stops at that width on wide ones, where the parent Box centers it. verticalScroll
            // lets the list scroll inside the height left below the fixed header.
            Column(
                modifier = Modifier
                    .widthIn(max = 560.dp)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(top = 12.dp, bottom = 24.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Surface(
                    shape = RoundedCornerShape(20.dp),
                    color = if (darkScreen) Color(0xFF1C1C1E) else Color.White,
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.Start,
                        verticalArrangement = Arrangement.Top,
                    ) {
                        // The microphone, location and wake rows all depend on aiEnabled. Each
                        // divider is emitted under the same condition as the row next to it, so a
                        // divider only ever sits between two rendered rows.
                        if (state.aiEnabled) {
                            PermissionSection(
                                key = "microphone",
                                title = "麦克风",
                                status = if (state.microphoneAllowed) "麦克风已允许" else "麦克风尚未允许",
                                details = state.microphoneHelp,
                                accent = accent,
                            ) {
                                // The request button disappears once microphoneAllowed is true,
                                // leaving only the status and help text.
                                if (!state.microphoneAllowed) {
                                    PermissionAction(
                                        label = "允许麦克风",
                                        tag = "permissions.microphone.request",
                                        color = accent,
                                        onClick = requestMicrophone,
                                    )
                                }
                            }
                            PermissionDivider()
                        }
                        PermissionSection(
                            key = "bluetooth",
                            title = "蓝牙",
                            status = if (state.bluetoothAllowed) "蓝牙已允许" else "蓝牙尚未授权，点击搜索时会申请",
                            details = null,
                            accent = accent,
                        ) {
                            // Unlike the microphone row, this action is always shown. Only its
                            // label switches on bluetoothAllowed, and both labels call
                            // openBluetooth.
                            PermissionAction(
                                label = if (state.bluetoothAllowed) "查找新音箱" else "允许蓝牙并搜索音箱",
                                tag = "permissions.bluetooth.search",
                                color = accent,
                                onClick = openBluetooth,
                            )
                        }
                        if (state.aiEnabled) {
                            PermissionDivider()
                            // The location and wake rows pass no action lambda, so the default
                            // empty one runs and they are informational only. Their status text
                            // comes straight from state.
                            PermissionSection(
                                key = "location",
                                title = "位置权限",
                                status = state.locationStatus,
                                details = "仅在前台使用当前位置时申请大致位置；天气查询会向天气数据源发送本次坐标，其他附近查询仅使用城市和区县。也可手动输入地点。",
                                accent = accent,
                            )
                            PermissionDivider()
                            PermissionSection(
                                key = "wake",
                                title = "语音唤醒",
                                status = state.wakeStatus,
                                details = "用于在本机识别 Hi Sound 唤醒词。不开启语音唤醒时，仍可点击小球说话。",
                                accent = accent,
                            )
                        }
                    }
                }
                // Sits outside the card, so it stays visible whatever aiEnabled is. The border
                // uses onSurface at 18% alpha so it adapts to either theme.
                OutlinedButton(
                    onClick = openSystemSettings,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .testTag("permissions.system.settings"),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = colors.onSurface,
                    ),
                    border = androidx.compose.foundation.BorderStroke(
                        1.dp,
                        colors.onSurface.copy(alpha = 0.18f),
                    ),
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
                ) {
                    // Reuses the gear icon from PermissionSymbol, tinted with the text color
                    // rather than the accent.
                    PermissionSymbol("settings", colors.onSurface)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        tr("打开系统设置"),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 21.sp,
                    )
                }
            }
        }
    }
}

/**
 * Wraps content in a full-screen dialog, with a fixed header above a region that takes all the
 * remaining height. A system dismiss request and a tap on the done button both call the same
 * onDismiss.
 */
@Composable
private fun PermissionsSheet(
    onDismiss: () -> Unit,
    color: Color,
    content: @Composable () -> Unit,
) {
    // usePlatformDefaultWidth = false lets the dialog fill the screen width.
    // decorFitsSystemWindows = false leaves inset handling to the explicit status bar, navigation
    // bar and IME padding below.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        DialogChrome()
        // testTagsAsResourceId exposes every testTag in this subtree as a resource id, so
        // view-based UI tests can find tags such as permissions.screen.
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .semantics { testTagsAsResourceId = true },
            color = color,
        ) {
            // The status bar, navigation bar and IME paddings together keep the header and content
            // clear of the system bars, and the content area shrinks above the keyboard instead of
            // being covered.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .imePadding()
                    .padding(horizontal = 16.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
            ) {
                PermissionsHeader(onDone = onDismiss)
                // weight(1f) gives the content box exactly the height the header leaves. Because
                // of this, the scrolling column inside ends at the padded bottom of the screen
                // instead of running past it.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    content()
                }
            }
        }
    }
}
/**
 * Lays out the title and the done button. It measures both texts first to choose between one row
 * with a centered title and a stacked layout with the button above the title.
 */
@Composable
private fun PermissionsHeader(onDone: () -> Unit) {
    val title = tr("权限设置")
    val done = tr("完成")
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    val baseStyle = LocalTextStyle.current
    val titleStyle = baseStyle.copy(fontSize = 17.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp)
    val doneStyle = MaterialTheme.typography.labelLarge.copy(fontSize = 14.sp, lineHeight = 20.sp)
    BoxWithConstraints(modifier = Modifier
        .fillMaxWidth()
        .testTag("permissions.header")) {
        // The width is measured in pixels with no wrapping and one line, so it is the title's full
        // natural width, and it is compared against pixels below.
        val measuredTitleWidth = measurer.measure(title, titleStyle, softWrap = false, maxLines = 1).size.width
        val doneMinimumWidth = 48.dp
        // The done button takes the larger of two widths: 48dp, or its text width plus 24dp to
        // cover the 12dp horizontal content padding on each side.
        val doneWidth = with(density) {
            maxOf(
                doneMinimumWidth,
                measurer.measure(done, doneStyle, softWrap = false, maxLines = 1).size.width.toDp() + 24.dp,
            )
        }
        // An 8dp gap is added to the button width, and that same width is reserved on both sides
        // so the title stays truly centered. Example: done text 28dp wide gives a 52dp button and
        // 60dp sides, so a 360dp header leaves 240dp for the title, converted to pixels for the
        // comparison.
        val symmetricSideWidth = doneWidth + 8.dp
        // Center the title only when it fits between equally wide side areas; otherwise stack it below the button.
        val centeredTitleFits = with(density) { measuredTitleWidth <= (maxWidth - symmetricSideWidth * 2f).toPx() }
        // In the centered branch, the title spans the full width but is padded by the side width
        // on both edges, so it never runs under the button aligned at CenterEnd.
        if (centeredTitleFits) {
            Box(
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    text = title,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .fillMaxWidth()
                        .padding(horizontal = symmetricSideWidth)
                        .testTag("permissions.header.title")
                        .semantics { heading() },
                    textAlign = TextAlign.Center,
                    style = titleStyle,
                )
                Box(modifier = Modifier.align(Alignment.CenterEnd)) {
                    TextButton(
                        onClick = onDone,
                        modifier = Modifier
                            .width(doneWidth)
                            .heightIn(min = 48.dp)
                            .testTag("permissions.header.done"),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                    ) {
                        Text(done, style = doneStyle)
                    }
                }
            }
        } else {
            // Used when the title is too wide. The button row comes first, aligned right, then the
            // title is centered on its own full-width line with 8dp below it. Both branches keep
            // the same test tags, so tests pass in either layout.
            Column(modifier = Modifier.fillMaxWidth()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                    contentAlignment = Alignment.CenterEnd,
                ) {
                    TextButton(
                        onClick = onDone,
                        modifier = Modifier
                            .width(doneWidth)
                            .heightIn(min = 48.dp)
                            .testTag("permissions.header.done"),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                    ) {
                        Text(done, style = doneStyle)
                    }
                }
                Text(
                    text = title,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp)
                        .testTag("permissions.header.title")
                        .semantics { heading() },
                    textAlign = TextAlign.Center,
                    style = titleStyle,
                )
            }
        }
    }
}
/**
 * Draws one permission row: an icon tile, then a column with the title, status, optional details
 * and optional action, taking the remaining width. The key selects the icon and also forms the
 * middle of the test tags, for example permissions.bluetooth.status.
 */
@Composable
private fun PermissionSection(
    key: String,
    title: String,
    status: String,
    details: String?,
    accent: Color,
    action: @Composable ColumnScope.() -> Unit = {},
) {
    val colors = MaterialTheme.colorScheme
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The 16dp row padding, this 36dp tile and the 12dp spacing place the text column 64dp
        // from the card edge. PermissionDivider uses the same 64dp start inset.
        Box(
            modifier = Modifier
                .size(36.dp)
                .background(colors.primary.copy(alpha = 0.1f), RoundedCornerShape(11.dp)),
            contentAlignment = Alignment.Center,
        ) {
            PermissionSymbol(key, accent)
        }
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The title, status and details strings all pass through tr here, so callers hand them
            // over unwrapped.
            Text(
                tr(title),
                modifier = Modifier
                    .testTag("permissions.$key.title")
                    .semantics { heading() },
                color = colors.onSurface,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 22.sp,
            )
            Text(
                tr(status),
                modifier = Modifier.testTag("permissions.$key.status"),
                color = colors.onSurface,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 21.sp,
            )
            // A null details value leaves out both the text and its test tag, rather than adding
            // an empty line to the 6dp-spaced column.
            if (details != null) {
                Text(
                    tr(details),
                    modifier = Modifier.testTag("permissions.$key.details"),
                    color = colors.onSurfaceVariant,
                    fontSize = 13.sp,
                    lineHeight = 19.sp,
                )
            }
            // Runs in the ColumnScope, so an action button lines up under the text at the start
            // edge. The default lambda emits nothing.
            action()
        }
    }
}

/**
 * The 64dp start inset lines the rule up with the section text rather than the icon tile, and the
 * 16dp end inset matches the row padding.
 */
@Composable
private fun PermissionDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(start = 64.dp, end = 16.dp),
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.09f),
    )
}

/**
 * A compact filled text button: the container is the given color at 9% alpha, and the label uses
 * the full color. The 48dp minimum height keeps the touch target large enough.
 */
@Composable
private fun PermissionAction(
    label: String,
    tag: String,
    color: Color,
    onClick: () -> Unit,
) {
    TextButton(
        onClick = onClick,
        modifier = Modifier
            .heightIn(min = 48.dp)
            .testTag(tag),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.textButtonColors(
            containerColor = color.copy(alpha = 0.09f),
            contentColor = color,
        ),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Text(
            tr(label),
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 21.sp,
        )
    }
}

/**
 * Draws a small line icon for a known key. An unknown key matches no branch, so the 18dp canvas
 * stays blank but still takes up space.
 */
@Composable
private fun PermissionSymbol(key: String, color: Color) {
    Canvas(Modifier.size(18.dp)) {
        // Icons are drawn on a 24x24 grid and scaled to the canvas.
        val scale = size.minDimension / 24f
        // Stroke width is in grid units, because the scale transform applies to it as well.
        // Example: at density 3 the canvas is 54px and the scale is 2.25, so the 1.8 stroke draws
        // about 4px, roughly 1.35dp.
        val stroke = Stroke(1.8f, join = StrokeJoin.Round, cap = StrokeCap.Round)
        withTransform(transformBlock = { scale(scale, scale, Offset.Zero) }) {
            when (key) {
                "microphone" -> {
                    // The capsule body spans x 8 to 16 and y 2 to 14. Its corner radius of 4 is
                    // half its width, which fully rounds the ends.
                    drawRoundRect(color, Offset(8f, 2f), Size(8f, 12f), CornerRadius(4f), style = stroke)
                    drawPath(
                        Path().apply {
                            moveTo(5f, 10f)
                            lineTo(5f, 11f)
                            // The cubic runs from (5,11) to (19,11) with both control points at y
                            // 20, forming the cradle under the capsule, and short stubs lead back
                            // up to y 10.
                            cubicTo(5f, 20f, 19f, 20f, 19f, 11f)
                            lineTo(19f, 10f)
                        },
                        color,
                        style = stroke,
                    )
                    drawLine(
                        color,
                        Offset(12f, 18f),
                        Offset(12f, 22f),
                        strokeWidth = 1.8f,
                        cap = StrokeCap.Round,
                    )
                    drawLine(
                        color,
                        Offset(8f, 22f),
                        Offset(16f, 22f),
                        strokeWidth = 1.8f,
                        cap = StrokeCap.Round,
                    )
                }

                "wake" -> {
                    // Each pair is an x position and a bar height, and each bar is centered on y
                    // 12. For example, x 12 with height 18 runs from y 3 to y 21, so the bars form
                    // a waveform that peaks in the middle.
                    listOf(4f to 6f, 8f to 12f, 12f to 18f, 16f to 10f, 20f to 5f).forEach { (x, h) ->
                        drawLine(
                            color,
                            Offset(x, 12f - h / 2f),
                            Offset(x, 12f + h / 2f),
                            strokeWidth = 1.8f,
                            cap = StrokeCap.Round,
                        )
                    }
                }

                "location" -> drawPath(
                    Path().apply {
                        // A closed four-point outline starting at the top-right corner forms an
                        // arrow pointing up and to the right.
                        moveTo(21f, 3f)
                        lineTo(13f, 21f)
                        lineTo(10f, 13f)
                        lineTo(3f, 10f)
                        close()
                    },
                    color,
                    style = stroke,
                )

                "bluetooth" -> {
                    // A filled dot at (12,7) sits above a stem that runs down to a short base at y
                    // 22. The arcs on each side are drawn by the path below.
                    drawCircle(color, 1.5f, Offset(12f, 7f))
                    drawLine(
                        color,
                        Offset(12f, 10f),
                        Offset(12f, 22f),
                        strokeWidth = 1.8f,
                        cap = StrokeCap.Round,
                    )
                    drawLine(
                        color,
                        Offset(9f, 22f),
                        Offset(15f, 22f),
                        strokeWidth = 1.8f,
                        cap = StrokeCap.Round,
                    )
                    drawPath(
                        Path().apply {
                            // Each moveTo starts a separate subpath, so the arcs are not joined to
                            // each other. The inner arcs bulge 3 units out from x 8 and x 16, and
                            // the outer arcs bulge 5 units out from x 5 and x 19, mirrored around
                            // x 12.
                            moveTo(8f, 4f); cubicTo(5f, 6f, 5f, 10f, 8f, 12f)
                            moveTo(5f, 1.5f); cubicTo(0f, 5f, 0f, 11f, 5f, 15f)
                            moveTo(16f, 4f); cubicTo(19f, 6f, 19f, 10f, 16f, 12f)
                            moveTo(19f, 1.5f); cubicTo(24f, 5f, 24f, 11f, 19f, 15f)
                        },
                        color,
                        style = stroke,
                    )
                }

                "settings" -> {
                    drawPath(
                        Path().apply {
                            // Builds a gear outline from 32 points around (12,12), spaced 360/32 =
                            // 11.25 degrees apart.
                            repeat(32) { index ->
                                val radius = if ((1..2).contains(index % 4)) 10f else 7.8f
                                // Subtracting pi/2 starts the outline at the top: index 0 lands at
                                // (12, 4.2) on the inner radius, and index 1 is 11.25 degrees
                                // clockwise on the outer radius.
                                val angle = Math.PI * index / 16 - Math.PI / 2
                                val px = 12f + cos(angle).toFloat() * radius
                                val py = 12f + sin(angle).toFloat() * radius
                                if (index == 0) moveTo(px, py) else lineTo(px, py)
                            }
                            close()
                        },
                        color,
                        style = stroke,
                    )
                    // The stroked circle of radius 3 adds the gear's hub on top of the toothed
                    // outline.
                    drawCircle(color, 3f, center = Offset(12f, 12f), style = stroke)
                }
            }
        }
    }
}

@Composable
fun PermissionsLayoutPreview(mode: String) {
}
