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
