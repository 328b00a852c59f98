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
