package com.pellato.supersound.nativeapp

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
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
