package com.pellato.supersound.nativeapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun PersonalInformationDialogDeleteButton(
    dialogVisible: MutableState<Boolean>,
    passwordText: MutableState<String>,
) {
    // Clearing the password along with hiding the dialog means a reopened dialog never shows the
    // old password.
    TextButton(
        onClick = {
            setDialogVisible(dialogVisible, false)
            setPasswordText(passwordText, "")
        },
    ) {
        DeleteButtonLabel()
    }
}

@Composable
internal fun PersonalInformationDialogBody(passwordText: MutableState<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(tr("您确定注销当前账号吗？请输入当前密码，注销后账号及相关数据将被删除。"))
        AccountField(
            value = personalInformationDialogPassword(passwordText),
            onValueChange = { setPasswordText(passwordText, it) },
            label = "请输入当前密码",
            tag = "account.delete.password",
            password = true,
            done = true,
        )
    }
}

@Composable
private fun PersonalRow(title: String, value: String, tag: String, enabled: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).testTag(tag).clickable(enabled = enabled, role = Role.Button, onClick = onClick).padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(tr(title), fontSize = 14.sp)
        // The weighted spacer takes all free width, pushing the value and arrow to the end edge.
        Spacer(Modifier.weight(1f))
        // Empty values skip the label, so the arrow sits right after the spacer. Longer values
        // stay on one line, capped at 200dp and ellipsized.
        if (value.isNotEmpty()) Text(tr(value), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.widthIn(max = 200.dp))
        Spacer(Modifier.width(12.dp))
        Text("›", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 20.sp)
    }
}
