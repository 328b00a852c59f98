package com.pellato.supersound.nativeapp

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

private enum class AccountAuthPanel { Login, Register }
private data class ValidationData(val hint: String?, val lowWarning: String?)
private data class ValidationResult(val isValid: Boolean, val lowWarning: String?)

@Composable
private fun PersonalInformationDialog(
    api: Api,
    onDismiss: () -> Unit,
    onLogoutDone: () -> Unit,
) {
    val keyboard = LocalSoftwareKeyboardController.current
    var editType by remember { mutableStateOf("") }
    var nameEditDraft by remember { mutableStateOf("") }
    var newEmailDraft by remember { mutableStateOf("") }
    var emailCodeDraft by remember { mutableStateOf("") }
    var emailCodeReceipt by remember { mutableStateOf<EmailCodeReceipt?>(null) }
    var passwordDraft by remember { mutableStateOf("") }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    var savingProfile by remember { mutableStateOf(false) }
    var profileMessage by remember { mutableStateOf("") }
    /**
     * System bars stay hidden while any edit panel or the delete confirmation is open. Only the
     * plain overview shows them.
     */
    val hideSystemBars = !editType.isNullOrBlank() || showDeleteConfirm

    /**
     * Back does nothing while a request is in flight, so a save cannot lose its panel halfway.
     * From an edit panel it returns to the overview, and only from the overview does it close the
     * dialog.
     */
    fun back() {
        if (savingProfile) return
        if (editType.isNotEmpty()) {
            editType = ""
        } else {
            onDismiss()
        }
    }

    /**
     * The trimmed name is what gets sent, and a whitespace-only name is rejected before any
     * request. On success the dialog goes back to the overview instead of closing.
     */
    fun saveName() {
        keyboard?.hide()
        val next = nameEditDraft.trim()
        if (next.isBlank()) {
            profileMessage = "account.profile.enter_name"
        } else {
            savingProfile = true
            profileMessage = ""
            api.run(
                { api.updateProfile(next, "", "", "") },
                {
                    savingProfile = false
                    editType = ""
                },
                { error ->
                    savingProfile = false
                    profileMessage = error
                },
            )
        }
    }

    fun saveEmail() {
        keyboard?.hide()
        val next = newEmailDraft.trim()
        // A delegated state property cannot be smart-cast, so the receipt is read into a local
        // once. The null check and the call then see the same value.
        val receipt = emailCodeReceipt
        if (next.isBlank()) {
            profileMessage = "account.profile.enter_email"
        } else if (receipt == null || emailCodeDraft.trim().length != 6) {
            profileMessage = "account.profile.invalid_email_code"
        } else {
            savingProfile = true
            profileMessage = ""
            api.run(
                { api.updateEmail(next, emailCodeDraft.trim(), receipt, passwordDraft) },
                {
                    savingProfile = false
                    // A successful email change closes the whole dialog, unlike a name change,
                    // which only returns to the overview.
                    onDismiss()
                },
                { error ->
                    savingProfile = false
                    profileMessage = error
                },
            )
        }
    }

    DialogFrame(
        title = se("account.profile.title"),
        hideSystemBars = hideSystemBars,
        onDismiss = { back() },
        content = {
            if (editType == "password") {
                // The password panel runs its own save and reports busy state through
                // onBusyChange. Back and the overview rows are blocked while it is saving, just as
                // for the other edits.
                ChangePasswordPanel(
                    api = api,
                    onBusyChange = { savingProfile = it },
                    onClose = { editType = "" },
                )
            } else if (!editType.isNullOrBlank()) {
                // Any non-blank editType other than "password" lands here. Every value except
                // "name" gets the email form.
                val isName = editType == "name"
                AccountDialogPanel(
                    title = se(if (isName) "account.profile.edit_name" else "account.profile.edit_email"),
                    closeDescription = se("account.common.close"),
                    onClose = { back() },
                    content = {
                        if (isName) {
                            AccountInputField(
                                value = nameEditDraft,
                                label = se("account.register.nickname"),
                                keyboardType = KeyboardType.Text,
                                enabled = !savingProfile,
                                onValueChange = { nameEditDraft = it },
                                onDone = { saveName() },
                            )
                        } else {
                            AccountInputField(
                                value = newEmailDraft,
                                label = se("account.common.new_email"),
                                keyboardType = KeyboardType.Email,
                                enabled = !savingProfile,
                                onValueChange = { newEmailDraft = it },
                            )
                            Spacer(Modifier.height(12.dp))
                            AccountEmailCodeField(
                                api = api,
                                email = newEmailDraft,
                                value = emailCodeDraft,
                                enabled = !savingProfile,
                                onValueChange = { emailCodeDraft = it },
                                onCodeSent = { emailCodeReceipt = it },
                                onError = { profileMessage = it },
                            )
                            Spacer(Modifier.height(12.dp))
                            AccountInputField(
                                value = passwordDraft,
                                label = se("account.common.password"),
                                keyboardType = KeyboardType.Password,
                                enabled = !savingProfile,
                                onValueChange = { passwordDraft = it },
                                isPassword = true,
                            )
                        }
                        Spacer(Modifier.height(18.dp))
                        Button(
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !savingProfile,
                            onClick = {
                                if (editType == "name") {
                                    saveName()
                                } else {
                                    saveEmail()
                                }
                            },
                            colors = accountPrimaryButtonColors(),
                            shape = RoundedCornerShape(8.dp),
                            border = BorderStroke(1.dp, accountBrandColor),
                        ) {
                            Text(
                                text = se(
                                    when {
                                        // While saving, the button shows the processing label in
                                        // place of its normal text.
                                        savingProfile -> "account.auth.processing"
                                        isName -> "account.common.save"
                                        else -> "account.profile.save_email"
                                    },
                                ),
                                color = accountBrandColor,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    },
                )
            } else {
                AccountDialogPanel(
                    title = se("account.profile.title"),
                    closeDescription = se("account.common.close"),
                    onClose = { back() },
                    content = {
                        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            // The name draft is prefilled with the current name each time the
                            // panel opens, so edits from an earlier, abandoned visit are
                            // discarded.
                            PersonalRow(
                                title = "修改昵称",
                                value = api.accountName,
                                tag = "account.profile.name",
                                enabled = !savingProfile,
                                onClick = {
                                    nameEditDraft = api.accountName
                                    editType = "name"
                                },
                            )
                            // All email drafts are reset on entry, including the receipt. A code
                            // sent in an earlier visit cannot be reused.
                            PersonalRow(
                                title = "邮箱",
                                value = api.accountEmail,
                                tag = "account.profile.email",
                                enabled = !savingProfile,
                                onClick = {
                                    newEmailDraft = ""
                                    emailCodeDraft = ""
                                    emailCodeReceipt = null
                                    passwordDraft = ""
                                    editType = "email"
                                },
                            )
                            PersonalRow(
                                title = "修改密码",
                                value = "",
                                tag = "account.profile.password",
                                enabled = !savingProfile,
                                onClick = {
                                    editType = "password"
                                },
                            )
                            // The password field is cleared before the confirmation opens so an
                            // earlier entry is never shown or submitted.
                            PersonalRow(
                                title = "注销账号",
                                value = "",
                                tag = "account.profile.delete",
                                enabled = !savingProfile,
                                onClick = {
                                    passwordDraft = ""
                                    showDeleteConfirm = true
                                },
                            )
                        }
                    },
                )
                // Logout is blocked from repeat taps only by savingProfile. The button itself
                // stays enabled, and the overview rows are the ones disabled.
                TextButton(
                    onClick = {
                        savingProfile = true
                        api.run(
                            { api.request("/auth/logout", "POST") },
                            {
                                savingProfile = false
                                api.clear()
                                onLogoutDone()
                            },
                            {
                                // Local session is dropped even if the server call fails
                                savingProfile = false
                                api.clear()
                                onLogoutDone()
                            },
                        )
                    },
                ) {
                    Text(se("account.profile.logout"))
                }
            }
            if (!profileMessage.isNullOrBlank()) {
                Spacer(Modifier.height(12.dp))
                Text(
                    text = se(profileMessage),
                    color = accountSecondaryColor,
                    fontSize = 12.sp,
                    modifier = Modifier.clickable { profileMessage = "" },
                )
            }
            if (showDeleteConfirm) {
                AlertDialog(
                    onDismissRequest = {
                        showDeleteConfirm = false
                        passwordDraft = ""
                    },
                    confirmButton = {
                        TextButton(
                            onClick = {
                                val password = passwordDraft
                                passwordDraft = ""
                                showDeleteConfirm = false
                                savingProfile = true
                                api.run(
                                    {
                                        api.request(
                                            "/me",
                                            "DELETE",
                                            JSONObject().put("password", password),
                                        )
                                    },
                                    {
                                        savingProfile = false
                                        api.clear()
                                        onLogoutDone()
                                    },
                                    { error ->
                                        savingProfile = false
                                        profileMessage = error
                                    },
                                )
                            },
                            enabled = passwordDraft.isNotEmpty(),
                        ) {
                            Text(se("account.profile.confirm_delete"))
                        }
                    },
                    text = {
                        Column {
                            Text(
                                text = se("account.delete_confirm.message"),
                                color = accountTextColor,
                                fontSize = 15.sp,
                                lineHeight = 22.sp,
                            )
                            Spacer(Modifier.height(8.dp))
                            Text(
                                text = se("account.delete_confirm.description"),
                                color = accountSecondaryColor,
                                fontSize = 12.sp,
                                lineHeight = 18.sp,
                            )
                            Spacer(Modifier.height(16.dp))
                            AccountInputField(
                                value = passwordDraft,
                                label = se("account.profile.delete_password"),
                                keyboardType = KeyboardType.Password,
                                enabled = !savingProfile,
                                onValueChange = { passwordDraft = it },
                                isPassword = true,
                            )
                        }
                    },
                )
            }
        },
    )
}

@Composable
private fun PersonalRow(
    title: String,
    value: String,
    tag: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The whole row is the click target and is disabled while a save runs. The tag lets tests find
    // each row.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(tag)
            .border(1.dp, Color(0xFFF1F4F8))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(top = 11.dp, end = 0.dp, bottom = 11.dp, start = 0.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The fixed 68dp title width lines the values up in one column across rows.
            Text(
                text = title,
                color = Color.Black,
                fontSize = 11.sp,
                modifier = Modifier.width(68.dp),
            )
            // The value takes the remaining width and is cut to one ellipsized line, keeping the
            // chevron on screen for long names or emails.
            Text(
                text = value,
                color = accountSecondaryColor,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Text(
                text = "›",
                color = accountMutedColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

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
            // A back button, when given, takes the place of the leading content, and both are
            // never shown together.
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
        // Content takes all leftover height, which keeps bottomContent pinned at the bottom of the
        // frame.
        Column(modifier = Modifier.weight(1f), content = content)
        bottomContent?.invoke(this)
    }
}

/**
 * This returns the leading content unchanged, including null.
 */
private fun accountHeaderIcon(leadingContent: @Composable (() -> Unit)?): @Composable (() -> Unit)? {
    return leadingContent
}
