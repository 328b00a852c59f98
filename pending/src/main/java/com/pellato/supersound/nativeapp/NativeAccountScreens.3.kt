package com.pellato.supersound.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Personal information sheet: switches between the overview, nickname and email editing
// and password recovery, then shows the toast and the password-protected confirmation dialog.
@Composable
internal fun PersonalInformationDialog(
    api: Api,
    onClose: () -> Unit,
    onBack: () -> Unit,
) {
    val controller = LocalSoftwareKeyboardController.current
    // The screen is chosen by a string key. "password" and "name"/"email" get their own layouts,
    // and any other value falls through to the overview branch, so a mistyped key silently shows
    // the overview.
    val screen = remember { mutableStateOf("profile") }
    val busy = remember { mutableStateOf(false) }
    // Despite its name, this holds the toast message text. An empty string means no toast is
    // shown.
    val code = remember { mutableStateOf<String>("") }
    val nickname = remember { mutableStateOf(api.user?.nickname.orEmpty()) }
    val newEmail = remember { mutableStateOf<String>("") }
    val emailCode = remember { mutableStateOf<String>("") }
    val receipt = remember { mutableStateOf<EmailCodeReceipt?>(null) }
    // This password field is shared by the email form and the delete-account dialog. Each entry
    // point clears it so a value typed in one is never submitted by the other.
    val password = remember { mutableStateOf<String>("") }
    val showAlert = remember { mutableStateOf(false) }
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        when (screen.value) {
            "password" -> PasswordRecoveryContent(
                api = api,
                email = api.accountEmail,
                standalone = true,
                onBusyChange = { busy.value = it },
                onReset = { screen.value = "profile" },
                onClose = onClose,
            )

            "name", "email" -> {
                Column(Modifier.fillMaxSize()) {
                    AccountHeader(
                        title = if (screen.value == "name") "修改昵称" else "邮箱",
                        enabled = !busy.value,
                        onBack = {
                            if (!busy.value) {
                                if (screen.value == "profile") onBack() else screen.value = "profile"
                            }
                        },
                    )
                    // weight(1f) lets the scrolling fields take the space between the header and
                    // the submit button, keeping the button pinned at the bottom.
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
                                onValueChange = { nickname.value = it },
                                label = "请输入昵称",
                                testTag = "account.nickname.input",
                                enabled = !busy.value,
                                singleLine = true,
                                imeDone = true,
                                onDone = {
                                    controller?.hide()
                                    val trimmed = nickname.value.trim()
                                    if (trimmed.isEmpty()) {
                                        // A blank nickname never reaches the API. The user stays
                                        // on the edit screen and sees an error toast.
                                        code.value = tr("昵称不能为空")
                                    } else {
                                        // The busy flag disables the header back button, the
                                        // fields and submit. The finally block clears it even when
                                        // the call throws.
                                        busy.value = true
                                        try {
                                            api.updateNickname(trimmed)
                                            // On success the screen switches back to the overview
                                            // before the message is set. The toast is drawn
                                            // outside the screen switch, so it still appears on
                                            // the overview.
                                            screen.value = "profile"
                                            code.value = tr("昵称已更新")
                                        } catch (error: Exception) {
                                            // The server's error message is preferred, and the
                                            // fixed text is used only when the exception has none.
                                            code.value = error.message ?: tr("修改失败")
                                        } finally {
                                            busy.value = false
                                        }
                                    }
                                },
                            )
                        } else {
                            // The translated string carries a "%@" placeholder, which is replaced
                            // with the current email.
                            Text(tr("当前邮箱：%@").replace("%@", api.accountEmail), modifier = Modifier.testTag("account.email.current"), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                            AccountField(newEmail.value, { newEmail.value = it }, "请输入新邮箱", "account.email.new", email = true, enabled = !busy.value, singleLine = true)
                            // The receipt returned when a code is requested is stored here and
                            // passed back unchanged to switchEmail at submit.
                            AccountCodeField(api, newEmail.value, emailCode.value, { emailCode.value = it }, receipt.value, { receipt.value = it }, "email", enabled = !busy.value, singleLine = true, onMessage = { code.value = it })
                            AccountField(password.value, { password.value = it }, "请输入当前密码", "account.email.password", password = true, enabled = !busy.value, singleLine = true)
                        }
                    }
                    Box(Modifier.padding(20.dp)) {
                        // For the email form, submit is enabled only when the new email and
                        // password are non-empty and the code is exactly 6 characters. For
                        // example, "12345" keeps it disabled. The nickname form only needs a
                        // non-blank trimmed name.
                        AccountSubmit(
                            text = if (screen.value == "name") "保存" else "确定",
                            enabled = if (screen.value == "name") nickname.value.trim().isNotEmpty() else newEmail.value.isNotEmpty() && emailCode.value.length == 6 && password.value.isNotEmpty(),
                            busy = busy.value,
                            testTag = if (screen.value == "name") "account.nickname.save" else "account.email.submit",
                            onClick = {
                                controller?.hide()
                                if (screen.value == "name") {
                                    val trimmed = nickname.value.trim()
                                    if (trimmed.isEmpty()) {
                                        code.value = tr("昵称不能为空")
                                    } else {
                                        busy.value = true
                                        try {
                                            api.updateNickname(trimmed)
                                            screen.value = "profile"
                                            code.value = tr("昵称已更新")
                                        } catch (error: Exception) {
                                            code.value = error.message ?: tr("操作失败")
                                        } finally {
                                            busy.value = false
                                        }
                                    }
                                } else {
                                    busy.value = true
                                    try {
                                        // On success the whole sheet closes instead of returning
                                        // to the overview, so no success toast is shown for an
                                        // email change.
                                        api.switchEmail(newEmail.value, emailCode.value, receipt.value, password.value)
                                        onClose()
                                    } catch (error: Exception) {
                                        code.value = error.message ?: tr("操作失败")
                                    } finally {
                                        busy.value = false
                                    }
                                }
                            },
                        )
                    }
                }
            }

            else -> {
                Column(Modifier.fillMaxSize()) {
                    AccountHeader(
                        "个人信息",
                        !busy.value,
                        onBack = {
                            if (!busy.value) {
                                if (screen.value == "profile") onBack() else screen.value = "profile"
                            }
                        },
                    )
                    Column(
                        Modifier
                            .weight(1f)
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 20.dp)
                            .padding(top = 12.dp),
                    ) {
                        Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface) {
                            Column {
                                // With no action, the row gets no test tag, no click handler and
                                // no chevron.
                                AccountActionRow(
                                    title = tr("用户ID"),
                                    value = api.user?.id.orEmpty(),
                                    enabled = false,
                                    action = null,
                                    onClick = {},
                                )
                                // The displayed nickname falls back in order: the edited value,
                                // then the trimmed stored nickname, then the email text before
                                // "@", then "未设置". If the email has no "@", substringBefore
                                // returns the whole email.
                                AccountActionRow(
                                    title = tr("昵称"),
                                    value = nickname.value.ifBlank {
                                        (api.user?.nickname?.trim()?.takeIf(String::isNotEmpty)
                                            ?: api.accountEmail.substringBefore("@").ifBlank { tr("未设置") })
                                    },
                                    enabled = !busy.value,
                                    action = "account.profile.nickname",
                                    onClick = {
                                        nickname.value = api.user?.nickname.orEmpty()
                                        screen.value = "name"
                                    },
                                )
                                AccountActionRow(
                                    title = tr("邮箱"),
                                    value = api.accountEmail,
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
                                // the sheet through onBack.
                                api.logout()
                                onBack()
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
        // The toast is placed last in the Box so it draws above whichever screen is active.
        // Dismissing it clears the message.
        AccountToast(code.value) { code.value = "" }
    }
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
                            // The busy guard stops a second confirm while the deletion runs. On
                            // failure the dialog stays open with the typed password kept, and the
                            // error goes to the toast.
                            busy.value = true
                            try {
                                api.deleteAccount(password.value)
                                showAlert.value = false
                                password.value = ""
                                onBack()
                            } catch (error: Exception) {
                                code.value = error.message ?: tr("操作失败")
                            } finally {
                                busy.value = false
                            }
                        }
                    },
                    modifier = Modifier.testTag("account.delete.confirm"),
                ) { Text(tr("确定")) }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showAlert.value = false
                        password.value = ""
                    },
                    modifier = Modifier.testTag("account.delete.cancel"),
                ) { Text(tr("取消")) }
            },
            title = { Text(tr("注销账号")) },
            text = {
                AccountField(password.value, { password.value = it }, "请输入当前密码", "account.delete.password", password = true, enabled = true, singleLine = true)
            },
        )
    }
}

/**
 * One row of the profile card: a title on the left and a single-line value on the right. It is
 * clickable only when an action tag is given.
 */
@Composable
private fun AccountActionRow(title: String, value: String, enabled: Boolean, action: String?, last: Boolean = false, onClick: () -> Unit) {
    // The action string doubles as the test tag. Padding is applied after clickable so the padded
    // area is part of the touch target.
    val row = Modifier.fillMaxWidth().let { if (action != null) it.testTag(action).clickable(enabled = enabled, onClick = onClick) else it }.padding(horizontal = 18.dp, vertical = 16.dp)
    Row(row, verticalAlignment = Alignment.CenterVertically) {
        Text(title, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold)
        // fill = false lets a short value take only its own width, while a long one shrinks and
        // ellipsizes instead of pushing out the title.
        Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
        if (action != null) Text("›", color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(start = 10.dp))
    }
    // The last row skips the divider. The 18dp inset lines the divider up with the row's text
    // padding.
    if (!last) HorizontalDivider(Modifier.padding(start = 18.dp), color = MaterialTheme.colorScheme.outline.copy(alpha = 0.16f))
}
