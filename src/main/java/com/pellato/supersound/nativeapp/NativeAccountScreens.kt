package com.pellato.supersound.nativeapp

import android.os.SystemClock
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Serves both the password recovery and change-password flows. changePassword switches the title
 * and locks the email field.
 */
@Composable
fun PasswordRecoveryContent(
    api: Api,
    initialEmail: String,
    changePassword: Boolean = false,
    onSelect: (Boolean) -> Unit = {},
    back: () -> Unit,
    completed: () -> Unit,
) {
    // remember keeps the first initialEmail, so a later, different argument does not reset what
    // the field shows.
    val email = remember { mutableStateOf(initialEmail) }
    val code = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val confirmation = remember { mutableStateOf("") }
    // Stays null until a code is sent from this screen. The submit rule checks it against the
    // current email and the "password" purpose, so editing the email after sending changes whether
    // it counts.
    val receipt = remember { mutableStateOf<EmailCodeReceipt?>(null) }
    val sending = remember { mutableStateOf(false) }
    val toast = remember { mutableStateOf("") }
    val controller = LocalSoftwareKeyboardController.current
    // Submitting needs a valid email, a six-digit code, both passwords and a receipt still usable for that email.
    val canSubmit =
        runCatching { AccountFormPolicy.email(email.value) }.isSuccess &&
            code.value.length == 6 &&
            newPassword.value.isNotEmpty() &&
            confirmation.value.isNotEmpty() &&
            receipt.value?.usable(runCatching { AccountFormPolicy.email(email.value) }.getOrDefault(""), "password", SystemClock.elapsedRealtime()) == true
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            AccountHeader(title = if (changePassword) "修改密码" else "找回密码", enabled = !sending.value, back = back)
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(top = 24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // In change-password mode the email cannot be edited. Every field is also locked
                // while a request is in flight.
                AccountField(email.value, { email.value = it }, "请输入邮箱", "account.password.email", isEmail = true, enabled = !sending.value && !changePassword)
                AccountCodeField(api, email.value, code.value, { code.value = it }, receipt.value, { receipt.value = it }, "password", fieldEnabled = !sending.value) { toast.value = it }
                AccountField(newPassword.value, { newPassword.value = it }, "请输入新密码", "account.password.new", isPassword = true, enabled = !sending.value)
                AccountField(confirmation.value, { confirmation.value = it }, "请再次输入密码", "account.password.confirmation", isPassword = true, enabled = !sending.value, imeDone = true) {
                    passwordRecoveryContentSubmit(controller, onSelect, api, sending, email, code, receipt, newPassword, confirmation, toast, changePassword, completed)
                }
            }
            Box(Modifier.padding(20.dp)) {
                AccountSubmit("确定", canSubmit, sending.value, "account.password.submit") {
                    passwordRecoveryContentSubmit(controller, onSelect, api, sending, email, code, receipt, newPassword, confirmation, toast, changePassword, completed)
                }
            }
        }
        // Declared after the Column inside the Box, so the toast draws over the form. Dismissing
        // clears it back to "".
        AccountToast(message = toast.value, clear = { toast.value = "" })
    }
}

private fun passwordRecoveryContentSubmit(
    keyboard: SoftwareKeyboardController?,
    setBusy: (Boolean) -> Unit,
    api: Api,
    busy: MutableState<Boolean>,
    email: MutableState<String>,
    code: MutableState<String>,
    receipt: MutableState<EmailCodeReceipt?>,
    password: MutableState<String>,
    confirm: MutableState<String>,
    message: MutableState<String>,
    updateAccount: Boolean,
    close: () -> Unit
) {
    // Ignores repeat taps while a request is in flight, so the form is never submitted twice.
    if (busy.value) return
    val submission = try {
        AccountFormPolicy.submission(
            "password", email.value, code.value,
            receipt.value?.id.orEmpty(), receipt.value?.email.orEmpty(),
            password.value, confirm.value, true,
            NativeLocale.code
        ).also {
            // The receipt must match the normalized email and the "password" purpose and still be
            // valid now. elapsedRealtime is monotonic, so changing the wall clock does not extend
            // it. Failing here aborts through the catch below.
            require(receipt.value?.usable(AccountFormPolicy.email(email.value), "password", SystemClock.elapsedRealtime()) == true) { "验证码已过期，请重新获取" }
        }
    } catch (error: Exception) { message.value = error.message.orEmpty(); return }
    keyboard?.hide()
    // Both the local flag and the caller's flag are set here and cleared on success and on failure
    // alike.
    busy.value = true
    setBusy(true)
    api.run({ api.request(submission.path, "POST", JSONObject(submission.fields)) }, {
        busy.value = false
        setBusy(false)
        // Only when updateAccount is set is the api state cleared, and always before the dialog
        // closes.
        if (updateAccount) api.clear()
        close()
    }, { busy.value = false; setBusy(false); message.value = it })
}

@Composable
fun AboutUsDialog(api: Api, close: () -> Unit) {
    // Kept with remember so typed text survives recomposition; back() reads and clears this same
    // state.
    val state = remember { mutableStateOf("") }
    // Back clears the entered text first; only an empty text closes the page.
    val back = remember(close) { { if (aboutUsText(state).isEmpty()) close() else setAboutUsPage(state, "") } }
    AccountPage(back) { AboutUsDialogContent(api, state, close) }
}

private fun aboutUsText(state: MutableState<String>): String = state.value

// Content of the About Us dialog: either a legal document page, or the about page
// with logo, version, and privacy and terms links.
@Composable
internal fun AboutUsDialogContent(api: Api, state: MutableState<String>, onBack: () -> Unit) {
    // A non-empty text in the shared state means a legal document is open, so it replaces the
    // about page until the state is cleared.
    if (aboutUsText(state).isNotEmpty()) {
        // Back here clears the document state instead of calling onBack, returning to the about
        // page rather than closing the dialog.
        LegalDocumentPage(api, aboutUsText(state), { resetAboutUsPage(state) })
        return
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        AccountHeader("关于我们", back = onBack)
        // weight(1f) gives this scrolling area the leftover height, keeping the links footer
        // pinned to the bottom.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(top = 96.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            DesignAsset("brand_wave", Modifier.size(100.dp).testTag("about.logo"), contentDescription = "SuperSound Logo")
            Text("SuperSound", fontSize = 14.sp, modifier = Modifier.padding(top = 16.dp))
            // A trailing "-local" is stripped before display, so "1.0.5" shows as "V1.0.5".
            Text(
                "V${"1.0.5".removeSuffix("-local")}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 6.dp).testTag("about.version"),
            )
        }
        Column(
            Modifier.fillMaxWidth().padding(bottom = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
                // The 44dp minimum height is applied before clickable, so the whole area is
                // tappable; wrapContentHeight then centres the text vertically within it.
                Text(
                    tr("隐私政策"),
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 12.sp,
                    modifier = Modifier.heightIn(min = 44.dp).clickable { showPrivacyPage(state) }.wrapContentHeight().testTag("about.privacy"),
                )
                Text(
                    tr("用户协议"),
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 12.sp,
                    modifier = Modifier.heightIn(min = 44.dp).clickable { showTermsPage(state) }.wrapContentHeight().testTag("about.terms"),
                )
            }
            Text(tr("APP版权所有"), color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f), fontSize = 10.sp)
        }
    }
}

/**
 * One legal document, "privacy" or "terms": the server's text, or the bundled one when the server
 * fails. loadLegalDocumentText blocks on the network, so it runs off the main thread.
 */
@Composable
fun LegalDocumentPage(api: Api, kind: String, back: () -> Unit) {
    val context = LocalContext.current
    val locale = NativeLocale.code
    // null while loading; blank when neither the server nor the bundle had a text.
    var text by remember(kind, locale) { mutableStateOf<String?>(null) }
    LaunchedEffect(kind, locale) { api.run({ loadLegalDocumentText(api, kind, locale, context) }, { text = it }, { text = "" }) }
    Column(Modifier.fillMaxSize()) {
        AccountHeader(if (kind == "terms") "用户协议" else "隐私政策", back = back)
        val shown = text
        when {
            shown == null -> Text(tr("加载中"), Modifier.padding(20.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            shown.isBlank() -> Text(tr("协议加载失败，请重试"), Modifier.padding(20.dp).testTag("legal.error"), color = MaterialTheme.colorScheme.error)
            else -> Text(shown, Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(20.dp).testTag("legal.body"), fontSize = 14.sp, lineHeight = 22.sp)
        }
    }
}

// Small helpers that write values into screen state for the about, password recovery and
// personal information dialogs.

private fun resetAboutUsPage(state: MutableState<String>) {
    setAboutUsPage(state, "")
}

private fun showPrivacyPage(state: MutableState<String>) {
    setAboutUsPage(state, "privacy")
}

private fun showTermsPage(state: MutableState<String>) {
    setAboutUsPage(state, "terms")
}

/**
 * Each setter stores the value exactly as given, with no trimming or validation, so an empty
 * string is kept like any other value.
 */
private fun setRecoveryEmail(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setRecoveryCode(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Passing null clears the stored receipt.
 */
private fun setRecoveryReceipt(state: MutableState<EmailCodeReceipt?>, value: EmailCodeReceipt?) {
    state.value = value
}

private fun setRecoveryPassword(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setRecoveryConfirmation(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setRecoveryNewPassword(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPersonalName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPersonalPhone(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPersonalEmail(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPersonalAddress(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPersonalBirthday(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPersonalCode(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPersonalReceipt(state: MutableState<EmailCodeReceipt?>, value: EmailCodeReceipt?) {
    state.value = value
}

/**
 * Every about-page change in this file goes through here, so "privacy", "terms" and the reset
 * value are written only by the helpers above.
 */
private fun setAboutUsPage(state: MutableState<String>, value: String) {
    state.value = value
}
