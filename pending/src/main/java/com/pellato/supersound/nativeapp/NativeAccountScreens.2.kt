package com.pellato.supersound.nativeapp

import android.os.SystemClock
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import org.json.JSONObject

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
fun PersonalInformationDialog(api: Api, close: () -> Unit, reauthenticate: () -> Unit) {
    val editing = remember { mutableStateOf("") }
    val displayName = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val verifyCode = remember { mutableStateOf("") }
    val emailReceipt = remember { mutableStateOf<EmailCodeReceipt?>(null) }
    val emailMessage = remember { mutableStateOf("") }
    val savingEmail = remember { mutableStateOf(false) }
    val savingName = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val keyboard = LocalSoftwareKeyboardController.current
    // Rebuilt only when close changes.
    val back = remember(close) {
        { personalInformationDialogBack(close, savingName, editing) }
    }
    AccountPage(back) {
        Column {
            OutlinedTextField(
                value = displayName.value,
                onValueChange = { displayName.value = it },
                enabled = !savingName.value
            )
            Button(
                onClick = { personalInformationDialogSaveName(keyboard, api, displayName, message, savingName, editing) },
                enabled = !savingName.value
            ) { Text("OK") }
            if (message.value.isNotEmpty()) Text(message.value)
        }
    }
}

// Leaves the open section first; closes the dialog only when no section is open.
private fun personalInformationDialogBack(close: () -> Unit, saving: MutableState<Boolean>, name: MutableState<String>) {
    if (!saving.value) if (name.value.isEmpty()) close() else name.value = ""
}

private fun personalInformationDialogSaveName(keyboard: SoftwareKeyboardController?, api: Api, displayName: MutableState<String>, message: MutableState<String>, saving: MutableState<Boolean>, editing: MutableState<String>) {
    // An invalid nickname shows its message, and no request is sent.
    val name = try { AccountFormPolicy.nickname(displayName.value) } catch (error: Exception) { message.value = error.message.orEmpty(); return }
    saving.value = true
    keyboard?.hide()
    api.run({ api.request("/account/native/profile", "PUT", JSONObject().put("displayName", name)) }, {
        // saving stays true until the account refresh also finishes. The edit section is cleared
        // only on success, so a failed refresh keeps the form open with the error.
        api.refreshAccount({ saving.value = false; editing.value = "" }) { saving.value = false; message.value = it }
    }, { saving.value = false; message.value = it })
}
