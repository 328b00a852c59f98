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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp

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
                AccountField(email.value, { email.value = it }, "请输入邮箱", "account.password.email", emailKeyboard = true, enabled = !sending.value && !changePassword, singleLine = true)
                AccountCodeField(api, email.value, code.value, { code.value = it }, receipt.value, { receipt.value = it }, "password", enabled = !sending.value, showSendButton = true) { toast.value = it }
                AccountField(newPassword.value, { newPassword.value = it }, "请输入新密码", "account.password.new", secure = true, enabled = !sending.value, singleLine = true)
                AccountField(confirmation.value, { confirmation.value = it }, "请再次输入密码", "account.password.confirmation", secure = true, enabled = !sending.value, singleLine = true, done = true) {
                    onCodeDone(controller, onSelect, api, sending, email, code, receipt, newPassword, confirmation, toast, changePassword, completed)
                }
            }
            Box(Modifier.padding(20.dp)) {
                AccountSubmit("确定", canSubmit, sending.value, "account.password.submit") {
                    onSubmitClick(controller, onSelect, api, sending, email, code, receipt, newPassword, confirmation, toast, changePassword, completed)
                }
            }
        }
        // Declared after the Column inside the Box, so the toast draws over the form. Dismissing
        // clears it back to "".
        AccountToast(toast = toast.value, dismissToast = { toast.value = "" })
    }
}
