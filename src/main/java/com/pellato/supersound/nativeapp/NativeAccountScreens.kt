/*
 * Compose screens for the account area: password recovery or change, a personal information sheet
 * (nickname, email, password, logout and account deletion), and an About page with privacy and
 * terms documents. Each screen keeps its form fields and a busy flag in remembered MutableState.
 * Submit helpers validate through AccountFormPolicy and report any failure message into a toast
 * state. When input is valid they set busy and hand the request to api.run with a success and a
 * failure callback. Which sub-screen shows is chosen by a plain string state, where the empty
 * string means the top-level page, and back handlers clear that string before closing anything.
 */
package com.pellato.supersound.nativeapp

import android.os.SystemClock
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Form that resets a password by emailed code, or changes it for the signed-in account when
 * changePassword is true. Two paths submit it: the confirmation field's Done key and the bottom
 * button. Both call passwordRecoveryContentSubmit with the same states. onBusyChange mirrors the
 * in-flight flag to the caller, so a parent can block its own navigation. completed runs only
 * after the server accepts the request.
 */
@Composable
fun PasswordRecoveryContent(
    api: Api,
    initialEmail: String,
    changePassword: Boolean = false,
    onBusyChange: (Boolean) -> Unit = {},
    back: () -> Unit,
    completed: () -> Unit,
) {
    // Seeded from initialEmail only on first composition; a later initialEmail does not overwrite
    // what the user typed.
    val email = remember { mutableStateOf(initialEmail) }
    val code = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val confirmation = remember { mutableStateOf("") }
    // Stays null until AccountCodeField reports a sent code, so submission is impossible before a
    // code has been requested.
    val receipt = remember { mutableStateOf<EmailCodeReceipt?>(null) }
    // True while the request is in flight; it disables every field and the header back, and makes
    // the submit helper return early.
    val sending = remember { mutableStateOf(false) }
    // An empty string means no toast is shown; AccountToast clears it back to empty.
    val toast = remember { mutableStateOf("") }
    val controller = LocalSoftwareKeyboardController.current
    // Submitting needs a valid email, a six-digit code, both passwords and a receipt still usable for that email.
    val canSubmit =
        runCatching { AccountFormPolicy.email(email.value) }.isSuccess &&
            code.value.length == 6 &&
            newPassword.value.isNotEmpty() &&
            confirmation.value.isNotEmpty() &&
            receipt.value?.usable(runCatching { AccountFormPolicy.email(email.value) }.getOrDefault(""), "password", SystemClock.elapsedRealtime()) == true
    // The outer Box lets the toast be drawn over the form column.
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            AccountHeader(title = if (changePassword) "修改密码" else "找回密码", enabled = !sending.value, back = back)
            // weight(1f) gives the fields the leftover height and makes them scroll, keeping the
            // submit button pinned at the bottom.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(top = 24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // In change mode the email cannot be edited, so the code is tied to the address
                // passed in.
                AccountField(email.value, { email.value = it }, "请输入邮箱", "account.password.email", isEmail = true, enabled = !sending.value && !changePassword)
                // Codes are requested with the "password" purpose for whatever email is currently
                // typed, and the returned receipt is stored for canSubmit and the submit check.
                AccountCodeField(api, email.value, code.value, { code.value = it }, receipt.value, { receipt.value = it }, "password", fieldEnabled = !sending.value) { toast.value = it }
                AccountField(newPassword.value, { newPassword.value = it }, "请输入新密码", "account.password.new", isPassword = true, enabled = !sending.value)
                // Done submits even while canSubmit is false, so incomplete input reaches the
                // validation in the submit helper and its message appears as a toast.
                AccountField(confirmation.value, { confirmation.value = it }, "请再次输入密码", "account.password.confirmation", isPassword = true, enabled = !sending.value, imeDone = true) {
                    passwordRecoveryContentSubmit(controller, onBusyChange, api, sending, email, code, receipt, newPassword, confirmation, toast, changePassword, completed)
                }
            }
            Box(Modifier.padding(20.dp)) {
                // The button is enabled only while canSubmit holds and shows loading while sending
                // is true.
                AccountSubmit("确定", canSubmit, sending.value, "account.password.submit") {
                    passwordRecoveryContentSubmit(controller, onBusyChange, api, sending, email, code, receipt, newPassword, confirmation, toast, changePassword, completed)
                }
            }
        }
        // Placed after the column so the toast is drawn above the form.
        AccountToast(message = toast.value, clear = { toast.value = "" })
    }
}

/**
 * Validates the form, then posts it. AccountFormPolicy.submission builds the path and fields from
 * the purpose "password", the email, the code, the receipt's id and email, both passwords and the
 * locale code. It throws on bad input. A receipt that has gone stale for this email also stops the
 * submit. Any exception's message goes to the toast and nothing is sent.
 */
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
    // Guards against a second submit while one is in flight, since both Done and the button can
    // fire.
    if (busy.value) return
    val submission = try {
        AccountFormPolicy.submission(
            "password", email.value, code.value,
            receipt.value?.id.orEmpty(), receipt.value?.email.orEmpty(),
            password.value, confirm.value, true,
            NativeLocale.code
        ).also {
            // Checked after the submission is built, so a form error thrown by submission is
            // reported before an expired-receipt error; require throws IllegalArgumentException,
            // which the catch below turns into the toast.
            require(receipt.value?.usable(AccountFormPolicy.email(email.value), "password", SystemClock.elapsedRealtime()) == true) { "验证码已过期，请重新获取" }
        }
    } catch (error: Exception) { message.value = error.message.orEmpty(); return }
    // The keyboard is hidden only once validation has passed, so on an error the user can keep
    // typing.
    keyboard?.hide()
    // Sets both the local flag and the caller's copy before the request starts, so both disable
    // their controls for the whole request.
    busy.value = true
    setBusy(true)
    api.run({ api.request(submission.path, "POST", JSONObject(submission.fields)) }, {
        busy.value = false
        setBusy(false)
        // In change mode the local session is cleared before close runs, so the caller continues
        // with a signed-out api.
        if (updateAccount) api.clear()
        close()
    }, { busy.value = false; setBusy(false); message.value = it })
}

// Personal information sheet: switches between the overview, nickname and email editing
// and password recovery, then shows the toast and the password-protected confirmation dialog.
@Composable
fun PersonalInformationDialog(api: Api, close: () -> Unit, reauthenticate: () -> Unit) {
    val controller = LocalSoftwareKeyboardController.current
    // Selects the visible section: "" is the overview, "name" and "email" the edit forms,
    // "password" the password change.
    val screen = remember { mutableStateOf("") }
    // True while any request started here is running, including the password screen's, which
    // reports through onBusyChange.
    val busy = remember { mutableStateOf(false) }
    // An empty string means no toast is shown.
    val toast = remember { mutableStateOf("") }
    // Seeded from the account's displayName; tapping the nickname row reseeds it, discarding
    // unsaved edits.
    val nickname = remember { mutableStateOf(api.account?.optString("displayName").orEmpty()) }
    val newEmail = remember { mutableStateOf<String>("") }
    val emailCode = remember { mutableStateOf<String>("") }
    val receipt = remember { mutableStateOf<EmailCodeReceipt?>(null) }
    // Shared by the email change form and the delete dialog; each entry point clears it first, so
    // a typed password does not carry over.
    val password = remember { mutableStateOf<String>("") }
    // Controls the delete-account dialog, which is composed outside AccountPage.
    val showAlert = remember { mutableStateOf(false) }
    // Remembered per close; the lambda reads busy and screen when called, so it always sees their
    // current values.
    val back = remember(close) {
        { personalInformationDialogBack(close, busy, screen) }
    }
    AccountPage(back) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            // The password branch reuses PasswordRecoveryContent with the account's email. Its
            // busy flag is mirrored here so back is blocked during its request. Its back returns
            // to the overview, and on success it calls reauthenticate after its own api.clear().
            when (screen.value) {
                "password" -> PasswordRecoveryContent(
                    api = api,
                    initialEmail = api.getAccountEmail(),
                    changePassword = true,
                    onBusyChange = { busy.value = it },
                    back = { screen.value = "" },
                    completed = reauthenticate,
                )

                "name", "email" -> {
                    // The nickname and email forms share one layout and differ only in fields,
                    // title, button id and the save action.
                    Column(Modifier.fillMaxSize()) {
                        // With a section open, back returns to the overview instead of closing the
                        // sheet.
                        AccountHeader(
                            title = if (screen.value == "name") "修改昵称" else "邮箱",
                            enabled = !busy.value,
                            back = back,
                        )
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .verticalScroll(rememberScrollState())
                                .padding(horizontal = 20.dp)
                                .padding(top = 24.dp),
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                        ) {
                            if (screen.value == "name") {
                                AccountField(
                                    value = nickname.value,
                                    change = { nickname.value = it },
                                    hint = "请输入昵称",
                                    id = "account.nickname.input",
                                    enabled = !busy.value,
                                    imeDone = true,
                                    // The keyboard's Done saves too, and is the one way a blank
                                    // nickname reaches the rule, whose message then shows.
                                    onDone = { personalInformationDialogSaveName(controller, api, nickname, toast, busy, screen) },
                                )
                            } else {
                                // The translated label carries a %@ placeholder that is replaced
                                // with the current account email.
                                Text(tr("当前邮箱：%@").replace("%@", api.getAccountEmail()), modifier = Modifier.testTag("account.email.current"), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                                AccountField(newEmail.value, { newEmail.value = it }, "请输入新邮箱", "account.email.new", isEmail = true, enabled = !busy.value)
                                // The receipt returned when a code is requested is stored here and
                                // passed back unchanged to saveEmail at submit.
                                AccountCodeField(api, newEmail.value, emailCode.value, { emailCode.value = it }, receipt.value, { receipt.value = it }, "email", fieldEnabled = !busy.value, failed = { toast.value = it })
                                // The current password goes with the email change request to the
                                // server.
                                AccountField(password.value, { password.value = it }, "请输入当前密码", "account.email.password", isPassword = true, enabled = !busy.value)
                            }
                        }
                        Box(Modifier.padding(20.dp)) {
                            // Only basic completeness enables the button. For an email a non-empty
                            // address, a six-character code and a password are enough. The receipt
                            // and the address format are checked in saveEmail, which reports
                            // problems as a toast.
                            AccountSubmit(
                                title = if (screen.value == "name") "保存" else "确定",
                                enabled = if (screen.value == "name") nickname.value.trim().isNotEmpty() else newEmail.value.isNotEmpty() && emailCode.value.length == 6 && password.value.isNotEmpty(),
                                loading = busy.value,
                                id = if (screen.value == "name") "account.nickname.save" else "account.email.submit",
                                action = {
                                    if (screen.value == "name") {
                                        personalInformationDialogSaveName(controller, api, nickname, toast, busy, screen)
                                    } else {
                                        saveEmail(controller, api, newEmail, receipt, emailCode, toast, busy, password, reauthenticate)
                                    }
                                },
                            )
                        }
                    }
                }

                else -> {
                    Column(Modifier.fillMaxSize()) {
                        // At the overview, back closes the whole sheet, since screen is empty.
                        AccountHeader("个人信息", !busy.value, back)
                        Column(
                            Modifier
                                .weight(1f)
                                .verticalScroll(rememberScrollState())
                                .padding(horizontal = 20.dp)
                                .padding(top = 12.dp),
                        ) {
                            Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface) {
                                Column {
                                    // With action null the row gets no test tag, no click handling
                                    // and no chevron.
                                    AccountActionRow(
                                        title = tr("用户ID"),
                                        value = api.account?.optString("id").orEmpty(),
                                        enabled = false,
                                        action = null,
                                        onClick = {},
                                    )
                                    // The shown nickname falls back in order: the edited nickname
                                    // if not blank, else the stored displayName trimmed, else the
                                    // part of the account email before "@", else a "not set"
                                    // placeholder. For example, a blank displayName with an email
                                    // whose local part is empty shows the placeholder.
                                    AccountActionRow(
                                        title = tr("昵称"),
                                        value = nickname.value.ifBlank {
                                            (api.account?.optString("displayName")?.trim()?.takeIf(String::isNotEmpty)
                                                ?: api.getAccountEmail().substringBefore("@").ifBlank { tr("未设置") })
                                        },
                                        enabled = !busy.value,
                                        action = "account.profile.nickname",
                                        onClick = {
                                            nickname.value = api.account?.optString("displayName").orEmpty()
                                            screen.value = "name"
                                        },
                                    )
                                    // Every email-change field and the receipt are cleared, so a
                                    // code or password from an earlier attempt cannot be submitted
                                    // again.
                                    AccountActionRow(
                                        title = tr("邮箱"),
                                        value = api.getAccountEmail(),
                                        enabled = !busy.value,
                                        action = "account.profile.email",
                                        onClick = {
                                            newEmail.value = ""
                                            emailCode.value = ""
                                            receipt.value = null
                                            password.value = ""
                                            screen.value = "email"
                                        },
                                    )
                                    AccountActionRow(
                                        title = tr("修改密码"),
                                        value = "",
                                        enabled = !busy.value,
                                        action = "account.profile.password",
                                        onClick = { screen.value = "password" },
                                    )
                                    // The shared password is cleared before the deletion dialog
                                    // opens.
                                    AccountActionRow(
                                        title = tr("注销账号"),
                                        value = "",
                                        enabled = !busy.value,
                                        action = "account.profile.delete",
                                        last = true,
                                        onClick = {
                                            password.value = ""
                                            showAlert.value = true
                                        },
                                    )
                                }
                            }
                        }
                        TextButton(
                            onClick = {
                                if (!busy.value) {
                                    // Logout only runs when nothing is in flight, and it then leaves
                                    // the sheet through close. The local session ends even when the
                                    // server cannot be told.
                                    api.run({ api.request("/auth/logout", "POST") }, { api.clear() }, { api.clear() })
                                    // The sheet closes right away without waiting for the logout
                                    // request to finish.
                                    close()
                                }
                            },
                            modifier = Modifier.fillMaxWidth().padding(20.dp).height(50.dp).background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp)).testTag("account.profile.logout"),
                            enabled = !busy.value,
                        ) {
                            Text(tr("退出登录"), color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
            // Drawn after the when block, so the toast sits above whichever section is showing.
            AccountToast(toast.value) { toast.value = "" }
        }
    }
    // Composed after AccountPage, so the deletion dialog overlays the whole sheet.
    if (showAlert.value) {
        AlertDialog(
            onDismissRequest = {
                showAlert.value = false
                password.value = ""
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (!busy.value) {
                            // The busy flag makes further confirm taps do nothing until the
                            // request returns.
                            busy.value = true
                            // The password is sent in the DELETE body; success clears local state,
                            // the dialog and the session, then closes the sheet.
                            api.run({ api.request("/me", "DELETE", JSONObject().put("password", password.value)) }, {
                                busy.value = false
                                showAlert.value = false
                                password.value = ""
                                // The account and its sessions are gone on the server, so the
                                // local session ends too.
                                api.clear()
                                close()
                            }, {
                                busy.value = false
                                toast.value = it
                            })
                        }
                    },
                    modifier = Modifier.testTag("account.delete.confirm"),
                ) { Text(tr("确定")) }
            },
            dismissButton = { PersonalInformationDialogDeleteButton(showAlert, password) },
            title = { Text(tr("注销账号")) },
            text = { PersonalInformationDialogBody(password) },
        )
    }
}

// Leaves the open section first; closes the dialog only when no section is open.
private fun personalInformationDialogBack(close: () -> Unit, saving: MutableState<Boolean>, screen: MutableState<String>) {
    // Does nothing while a save is running, so the form that started the request is not left
    // mid-request.
    if (!saving.value) if (screen.value.isEmpty()) close() else screen.value = ""
}

/**
 * AccountFormPolicy.nickname returns the value to send or throws with a message for the toast. A
 * successful PUT is followed by refreshAccount, so api.account holds the new displayName before
 * the overview reads it. Busy clears and the screen returns to the overview only when the refresh
 * succeeds. A failure in either step clears busy and shows its message instead.
 */
private fun personalInformationDialogSaveName(keyboard: SoftwareKeyboardController?, api: Api, displayName: MutableState<String>, message: MutableState<String>, saving: MutableState<Boolean>, editing: MutableState<String>) {
    val name = try { AccountFormPolicy.nickname(displayName.value) } catch (error: Exception) { message.value = error.message.orEmpty(); return }
    saving.value = true
    keyboard?.hide()
    api.run({ api.request("/account/native/profile", "PUT", JSONObject().put("displayName", name)) }, {
        api.refreshAccount({ saving.value = false; editing.value = "" }) { saving.value = false; message.value = it }
    }, { saving.value = false; message.value = it })
}

// Saves an email change with its verification code and password.
private fun saveEmail(
    controller: SoftwareKeyboardController?,
    api: Api,
    input: MutableState<String>,
    receipt: MutableState<EmailCodeReceipt?>,
    code: MutableState<String>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
    password: MutableState<String>,
    done: () -> Unit
) {
    // Only this helper runs the policy's email check on the email form. It fails with one message
    // when the receipt is missing, is not usable for this email with the "email" purpose at the
    // current time, or when the code is not six characters. The value the policy returns is the
    // address sent.
    val email = try {
        val value = AccountFormPolicy.email(input.value)
        val request = receipt.value
        if (request?.usable(value, "email", SystemClock.elapsedRealtime()) != true || code.value.length != 6) {
            throw IllegalArgumentException("请获取并输入6位邮箱验证码")
        }
        value
    } catch (exc: Exception) {
        message.value = exc.message.orEmpty()
        return
    }
    // Busy is set before the keyboard hides and the request starts, disabling the form and
    // blocking back.
    busy.value = true
    controller?.hide()
    // The body carries the email, the code, the receipt id as requestId and the current password.
    api.run({
        val body = JSONObject().put("email", email).put("code", code.value)
        val currentReceipt = receipt.value!!
        api.request("/account/native/email", "PUT", body.put("requestId", currentReceipt.id).put("password", password.value))
    }, {
        busy.value = false
        // After a successful change the local session is cleared, and then done runs with a
        // signed-out api.
        api.clear()
        done()
    }, {
        busy.value = false
        message.value = it
    })
}

/**
 * Cancel action of the deletion dialog: hides it and clears the shared password so it is not kept
 * after the dialog closes.
 */
@Composable
internal fun PersonalInformationDialogDeleteButton(
    dialogVisible: MutableState<Boolean>,
    passwordText: MutableState<String>,
) {
    TextButton(
        onClick = {
            dialogVisible.value = false
            passwordText.value = ""
        },
        content = ComposableSingletonsNativeAccountScreens.cancelText,
    )
}

/**
 * Deletion dialog text: a warning plus a password field bound to the same state the confirm button
 * sends.
 */
@Composable
internal fun PersonalInformationDialogBody(passwordText: MutableState<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(tr("您确定注销当前账号吗？请输入当前密码，注销后账号及相关数据将被删除。"))
        AccountField(
            value = passwordText.value,
            change = { passwordText.value = it },
            hint = "请输入当前密码",
            id = "account.delete.password",
            isPassword = true,
            imeDone = true,
        )
    }
}

/**
 * A row is tagged, clickable and given a chevron only when action is non-null; enabled only gates
 * the click. The title takes weight 1 and the value weight 1 without fill. So the value uses only
 * the width it needs, at most the title's share, and is cut with an ellipsis on one line. The
 * divider is skipped for the row marked last.
 */
@Composable
private fun AccountActionRow(title: String, value: String, enabled: Boolean, action: String?, last: Boolean = false, onClick: () -> Unit) {
    val row = Modifier.fillMaxWidth().let { if (action != null) it.testTag(action).clickable(enabled = enabled, onClick = onClick) else it }.padding(horizontal = 18.dp, vertical = 16.dp)
    Row(row, verticalAlignment = Alignment.CenterVertically) {
        Text(title, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold)
        Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
        if (action != null) Text("›", color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(start = 10.dp))
    }
    if (!last) HorizontalDivider(Modifier.padding(start = 18.dp), color = MaterialTheme.colorScheme.outline.copy(alpha = 0.16f))
}

/**
 * The About dialog keeps which legal page is open: an empty string for none, "privacy" or "terms".
 */
@Composable
fun AboutUsDialog(api: Api, close: () -> Unit) {
    // Kept with remember so the open page survives recomposition; back() reads and clears this
    // same state.
    val state = remember { mutableStateOf("") }
    // Back leaves an open legal page first; only with none open does it close the dialog.
    val back = remember(close) { { if (aboutUsPage(state).isEmpty()) close() else setAboutUsPage(state, "") } }
    AccountPage(back) { AboutUsDialogContent(api, state, close) }
}

/**
 * Reads the open page name; an empty string means the about page itself.
 */
private fun aboutUsPage(state: MutableState<String>): String = state.value

// Content of the About Us dialog: either a legal document page, or the about page
// with logo, version, and privacy and terms links.
@Composable
internal fun AboutUsDialogContent(api: Api, state: MutableState<String>, onBack: () -> Unit) {
    // With a page open, only the legal document is composed, and its back clears the state to
    // return here.
    if (aboutUsPage(state).isNotEmpty()) {
        LegalDocumentPage(api, aboutUsPage(state), { resetAboutUsPage(state) })
        return
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // This header's back is the dialog's close callback passed in as onBack, so it closes the
        // dialog directly.
        AccountHeader("关于我们", back = onBack)
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(top = 96.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            DesignAsset("brand_wave", Modifier.size(100.dp).testTag("about.logo"), contentDescription = "SuperSound Logo")
            Text("SuperSound", fontSize = 14.sp, modifier = Modifier.padding(top = 16.dp))
            // A "-local" suffix is removed from the build's version name, so it is not shown after
            // the V.
            Text(
                "V${BuildConfig.VERSION_NAME.removeSuffix("-local")}",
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
    // Loads one legal text and shows loading, error or the text.
    val context = LocalContext.current
    val locale = NativeLocale.code
    // null while loading; blank when neither the server nor the bundle had a text.
    var text by remember(kind, locale) { mutableStateOf<String?>(null) }
    // Restarts with the same keys. Success stores the returned text and failure stores an empty
    // string, which the when below shows as the load error.
    LaunchedEffect(kind, locale) { api.run({ loadLegalDocumentText(api, kind, locale, context) }, { text = it }, { text = "" }) }
    Column(Modifier.fillMaxSize()) {
        AccountHeader(if (kind == "terms") "用户协议" else "隐私政策", back = back)
        // Copied into a local val so the when can smart-cast the delegated property.
        val shown = text
        when {
            shown == null -> Text(tr("加载中"), Modifier.padding(20.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            // A blank text, whether from failure or from an empty document, shows the error line
            // instead of an empty page.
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

private fun setRecoveryEmail(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setRecoveryCode(state: MutableState<String>, value: String) {
    state.value = value
}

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
 * The single writer for the About page state; the show and reset helpers above call it with their
 * page name.
 */
private fun setAboutUsPage(state: MutableState<String>, value: String) {
    state.value = value
}

private enum class AccountAuthPanel { Login, Register }
private data class ValidationData(val hint: String?, val lowWarning: String?)
private data class ValidationResult(val isValid: Boolean, val lowWarning: String?)

/**
 * A frame with a header row over weighted content and optional bottom content. When onBack is
 * given, a text back button appears and leadingContent is not shown; otherwise leadingContent, if
 * any, takes that slot. The title takes the remaining width and a close button with
 * closeDescription ends the row. bottomContent runs in the same ColumnScope after the content,
 * below the weighted area.
 */
@Composable
private fun AccountDialogFrame(
    modifier: Modifier = Modifier.fillMaxSize(),
    title: String,
    closeDescription: String,
    leadingContent: @Composable (() -> Unit)? = null,
    onBack: (() -> Unit)? = null,
    backDescription: String,
    onClose: () -> Unit,
    bottomContent: (@Composable ColumnScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(modifier = modifier) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (onBack != null) {
                TextButton(onClick = onBack) {
                    Text(backDescription)
                }
            } else {
                accountHeaderIcon(leadingContent)?.invoke()
            }
            Text(
                text = title,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = onClose) {
                Text(closeDescription)
            }
        }
        Column(modifier = Modifier.weight(1f), content = content)
        bottomContent?.invoke(this)
    }
}

/**
 * Returns its argument unchanged, so a null leadingContent draws nothing in the header's leading
 * slot.
 */
private fun accountHeaderIcon(leadingContent: @Composable (() -> Unit)?): @Composable (() -> Unit)? {
    return leadingContent
}
