/*
 * Provides the shared Compose pieces for full-screen account dialogs: a page container, a header,
 * text inputs, an email verification-code field, a submit button and a transient toast.
 * AccountPage hosts the others as its content, drawn over accountBackground with inset padding
 * applied once for the whole page. AccountCodeField is the only piece here that calls the network:
 * it posts a code request through Api.run and hands the returned EmailCodeReceipt to the caller,
 * then derives a resend countdown from that receipt. Titles, hints and messages pass through tr()
 * before display, and test tags give each control a stable id.
 */
package com.pellato.supersound.nativeapp

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Picks a near-black page colour when the theme background is dark (luminance below 0.5) and a
 * near-white one otherwise; a pure white background has luminance 1.0 and so gets the light tone.
 */
@Composable fun accountBackground(): Color =
    Color(if (MaterialTheme.colorScheme.background.luminance() < 0.5f) 0xFF111111L else 0xFFF5F5F5L)

@Composable fun AccountPage(close: () -> Unit, content: @Composable () -> Unit) {
    // usePlatformDefaultWidth = false lets the dialog span the full width, and
    // decorFitsSystemWindows = false lets it draw behind the system bars, which is why the inner
    // Box adds status, navigation and IME insets itself.
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        DialogChrome()
        // testTagsAsResourceId exposes every testTag set inside the page as a resource id, so UI
        // automation outside Compose can find the controls.
        Surface(modifier = Modifier.fillMaxSize().semantics { testTagsAsResourceId = true }, color = accountBackground(), contentColor = MaterialTheme.colorScheme.onSurface) {
            Box(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()) { content() }
        }
    }
}

/**
 * Fixed 44dp bar with the title centred across the full width and the back button pinned to the
 * start edge; enabled only gates the back button, so the title stays visible while the page is
 * busy.
 */
@Composable fun AccountHeader(title: String, enabled: Boolean = true, back: () -> Unit) {
    Box(Modifier.fillMaxWidth().height(44.dp)) {
        Text(title.tr(), modifier = Modifier.align(Alignment.Center), fontSize = 18.sp, fontWeight = FontWeight.Medium)
        IconButton(onClick = back, modifier = Modifier.align(Alignment.CenterStart).testTag("account.page.back").semantics { contentDescription = "返回".tr() }, enabled = enabled) {
            accountBackSymbol()
        }
    }
}

/**
 * Keyboard type prefers password over email when both flags are set; imeDone decides whether the
 * action key calls onDone or moves focus to the next field, so the last field in a form should
 * pass imeDone = true.
 */
@Composable fun AccountField(value: String, change: (String) -> Unit, hint: String, id: String, isEmail: Boolean = false, isPassword: Boolean = false, enabled: Boolean = true, filled: Boolean = false, imeDone: Boolean = false, onDone: () -> Unit = {}) {
    // Visibility state belongs to this field instance and resets to hidden when the field leaves
    // composition.
    var passwordVisible by remember { mutableStateOf(false) }
    val focus = LocalFocusManager.current
    BasicTextField(
        value = value,
        onValueChange = change,
        modifier = Modifier.fillMaxWidth().height(50.dp).background(if (filled) MaterialTheme.colorScheme.onSurface.copy(alpha = 0.045f) else MaterialTheme.colorScheme.surface, RoundedCornerShape(12.dp)).testTag(id).semantics { contentDescription = hint.tr() },
        enabled = enabled,
        singleLine = true,
        textStyle = TextStyle(color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp),
        visualTransformation = if (isPassword && !passwordVisible) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            autoCorrectEnabled = false,
            keyboardType = when { isPassword -> KeyboardType.Password; isEmail -> KeyboardType.Email; else -> KeyboardType.Text },
            imeAction = if (imeDone) ImeAction.Done else ImeAction.Next,
        ),
        keyboardActions = KeyboardActions(onDone = { onDone() }, onNext = { focus.moveFocus(FocusDirection.Next) }),
        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
        decorationBox = { inner ->
            Row(Modifier.fillMaxSize().padding(start = 16.dp, end = if (isPassword) 4.dp else 16.dp), verticalAlignment = Alignment.CenterVertically) {
                // The hint sits under the inner text in the same Box and shows only while the
                // value is empty.
                Box(Modifier.weight(1f)) { if (value.isEmpty()) Text(hint.tr(), color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = .7f), fontSize = 14.sp); inner() }
                // The toggle exists only for password fields, which is why the row's end padding
                // shrinks to 4dp; its tag is built from the field id, so "login.password" yields
                // "login.password.toggle".
                if (isPassword) IconButton(onClick = { passwordVisible = !passwordVisible }, modifier = Modifier.testTag("$id.toggle").semantics { contentDescription = (if (passwordVisible) "隐藏密码" else "显示密码").tr() }, enabled = enabled) {
                    TabSymbol(if (passwordVisible) 29 else 30, MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f), 22.dp)
                }
            }
        },
    )
}

/**
 * Verification-code input with an inline send button; the caller owns code and receipt and learns
 * of edits, new receipts and errors through change, received and failed.
 */
@Composable fun AccountCodeField(api: Api, email: String, code: String, change: (String) -> Unit, receipt: EmailCodeReceipt?, received: (EmailCodeReceipt) -> Unit, purpose: String, accepted: Boolean = true, fieldEnabled: Boolean = true, filled: Boolean = false, failed: (String) -> Unit) {
    var sending by remember { mutableStateOf(false) }
    val now = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // Responses to requests started before the field left the composition are ignored.
    val requestEpoch = remember { AtomicLong() }
    // Bumping the counter on dispose makes any epoch captured at send time stale, so late
    // callbacks skip state writes and caller callbacks.
    DisposableEffect(Unit) { onDispose { requestEpoch.incrementAndGet() } }
    // Ticks once a second so remainingSeconds is recomputed; the loop is cancelled when the field
    // leaves composition.
    LaunchedEffect(Unit) { while (true) { now.longValue = SystemClock.elapsedRealtime(); delay(1_000) } }
    // Runs on first composition and on every email change, clearing the code so a code typed for
    // one address is never kept for another.
    LaunchedEffect(email) { change("") }
    // An email that AccountFormPolicy.email rejects by throwing becomes an empty string, which
    // keeps the send button disabled.
    val normalizedEmail = runCatching { AccountFormPolicy.email(email) }.getOrDefault("")
    // The countdown counts only when the receipt matches both the normalized email and the
    // purpose; changing either gives 0 and allows another request.
    val remainingSeconds = receipt?.takeIf { it.email == normalizedEmail && it.purpose == purpose }?.remaining(now.longValue) ?: 0
    // Input keeps only ASCII digits and at most six of them, so pasting "12-34 567" stores
    // "123456".
    BasicTextField(
        value = code,
        onValueChange = { change(it.filter { c -> c in '0'..'9' }.take(6)) },
        modifier = Modifier.fillMaxWidth().height(50.dp).background(if (filled) MaterialTheme.colorScheme.onSurface.copy(alpha = 0.045f) else MaterialTheme.colorScheme.surface, RoundedCornerShape(12.dp)).testTag("account.code.input"),
        enabled = fieldEnabled,
        singleLine = true,
        textStyle = TextStyle(color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Next),
        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
        decorationBox = { inner ->
            Row(Modifier.fillMaxSize().padding(start = 16.dp, end = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) { if (code.isEmpty()) Text("请输入验证码".tr(), color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = .7f), fontSize = 14.sp); inner() }
                // The button is enabled only when the field is enabled, no request is in flight,
                // the countdown is at zero and the email is valid.
                TextButton(onClick = {
                    if (purpose == "register" && !accepted) failed(AuthPolicy.consentRequired) else {
                        sending = true
                        // The epoch is captured before the request so both callbacks can tell
                        // whether the field was disposed meanwhile.
                        val epoch = requestEpoch.get()
                        // The body carries the normalized email, purpose, locale and consent flag;
                        // the cast requires the response to be a JSON object.
                        api.run({ api.request("/account/native/code", "POST", JSONObject().put("email", normalizedEmail).put("purpose", purpose).put("locale", NativeLocale.code).put("accepted", accepted)) as JSONObject }, { json ->
                            if (epoch == requestEpoch.get()) {
                                sending = false
                                val nowAfter = SystemClock.elapsedRealtime()
                                // Deadlines are measured from elapsedRealtime at response time,
                                // with server values clamped: retryAfterSeconds to 1..300 (default
                                // 60) and expiresInSeconds to 1..900 (default 600). A
                                // retryAfterSeconds of 45 at clock 100000 gives a resend deadline
                                // of 145000 ms, and 1000 seconds of expiry is cut to 900.
                                received(EmailCodeReceipt(json.getString("requestId"), normalizedEmail, purpose, nowAfter + json.optLong("retryAfterSeconds", 60L).coerceIn(1L, 300L) * 1000L, nowAfter + json.optLong("expiresInSeconds", 600L).coerceIn(1L, 900L) * 1000L))
                                // Refreshing the clock here shows the new countdown at once
                                // instead of waiting for the next one-second tick.
                                now.longValue = nowAfter
                            }
                        }, { message -> if (epoch == requestEpoch.get()) { sending = false; failed(message) } })
                    }
                }, modifier = Modifier.widthIn(min = 94.dp).height(44.dp).testTag("account.code.send"), enabled = fieldEnabled && !sending && remainingSeconds == 0 && normalizedEmail.isNotEmpty(), contentPadding = PaddingValues(horizontal = 4.dp)) {
                    // A spinner replaces the label while sending; otherwise the label shows the
                    // remaining seconds or the request prompt.
                    if (sending) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp) else Text(if (remainingSeconds > 0) "%d秒后重试".tr().format(remainingSeconds) else "获取验证码".tr(), fontSize = 12.sp)
                }
            }
        },
    )
}

/**
 * loading disables the button as well as showing the spinner, so a submit cannot be fired twice;
 * the disabled colours keep a faded primary look with white content.
 */
@Composable fun AccountSubmit(title: String, enabled: Boolean, loading: Boolean, id: String, action: () -> Unit) {
    Button(onClick = action, enabled = enabled && !loading, modifier = Modifier.fillMaxWidth().height(50.dp).testTag(id), shape = RoundedCornerShape(16.dp), colors = ButtonDefaults.buttonColors(disabledContainerColor = MaterialTheme.colorScheme.primary.copy(alpha = .4f), disabledContentColor = Color.White)) {
        if (loading) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp) else Text(title.tr(), fontSize = 16.sp)
    }
}

@Composable fun AccountToast(message: String, clear: () -> Unit) {
    // Keyed on message, so a different message restarts the three-second timer and an empty one
    // starts nothing; setting the same text again while shown keeps the running timer.
    LaunchedEffect(message) { if (message.isNotEmpty()) { delay(3_000); clear() } }
    if (message.isNotEmpty()) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // A polite live region lets screen readers announce the toast without interrupting current
        // speech.
        Surface(modifier = Modifier.padding(horizontal = 24.dp).testTag("account.toast").semantics { liveRegion = LiveRegionMode.Polite }, shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.surface, shadowElevation = 8.dp) {
            Text(message.tr(), modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp), fontSize = 13.sp, textAlign = TextAlign.Center)
        }
    }
}

/**
 * Held as a composable lambda value that AccountHeader invokes inside its back IconButton, drawing
 * TabSymbol glyph 14 in onSurface at 20dp.
 */
internal val accountBackSymbol: @Composable () -> Unit =
    @Composable {
        TabSymbol(14, MaterialTheme.colorScheme.onSurface, 20.dp)
    }
