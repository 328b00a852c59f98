package com.pellato.supersound.nativeapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvoza.voice.SyvozaBrowserSearch

@Composable
internal fun FloatingAssistant(
    assistantController: AssistantController,
) {
    // remember keeps both texts across recompositions but not across activity recreation.
    var queryText by remember { mutableStateOf("") }
    var areaText by remember { mutableStateOf("") }
    val scheme = MaterialTheme.colorScheme
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current

    Column {
        Row {
            TextButton(onClick = { assistantController.close() }) {
                TabSymbol(12, scheme.onSurface, 18.dp)
            }
        }

        Column {
            // Focus is cleared and the keyboard hidden before the lookup starts, so the soft
            // keyboard does not stay over the results.
            TextButton(onClick = { focusManager.clearFocus(); keyboardController?.hide(); assistantController.useCurrentLocation() }) {
                Text(tr("使用当前位置"), color = scheme.primary)
            }

            BasicTextField(
                value = areaText,
                onValueChange = { areaText = it },
                decorationBox = { inner ->
                    Box {
                        // Placeholder while the area field is empty
                        if (areaText.isBlank()) {
                            Text(tr("输入城市或区县"), color = scheme.onSurface.copy(alpha = 0.5f), fontSize = 14.sp)
                        }
                        // inner() is drawn after the placeholder, so the editable text sits on top
                        // of it.
                        inner()
                    }
                },
            )
            // The area text is passed as typed, so blank or whitespace-only input still reaches
            // useAreaText.
            TextButton(
                onClick = {
                    focusManager.clearFocus()
                    keyboardController?.hide()
                    assistantController.useAreaText(areaText)
                },
            ) {
                Text(tr("按此区域查询"), color = scheme.primary)
            }

            TextButton(
                onClick = {
                    context.startActivity(
                        Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + context.packageName)),
                    )
                },
            ) {
                Text(tr("打开定位设置"), color = scheme.primary)
            }

            // The source button appears only while source is non-null.
            assistantController.source?.let { source ->
                TextButton(
                    onClick = {
                        (context as? Activity)?.let { activity ->
                            SyvozaBrowserSearch.openSource(activity, source.optString("url"))
                        }
                    },
                ) {
                    Text(tr("查看来源") + " · " + source.optString("title"), color = scheme.primary, fontSize = 11.sp, maxLines = 2)
                }
            }

            LazyRow {
                items(assistantController.presetActions) { action ->
                    // Preset action ids are prefixed with "eq."
                    TextButton(onClick = { assistantController.selectPreset(action.id.removePrefix("eq.")) }) {
                        Text(tr(action.title), color = scheme.onSurface, fontSize = 12.sp)
                    }
                }
            }

            assistantController.tracks.forEach { track ->
                TextButton(onClick = { assistantController.select(track) }) {
                    Text(track.title, color = scheme.onSurface)
                }
            }

            Row {
                BasicTextField(
                    value = queryText,
                    onValueChange = { queryText = it },
                    decorationBox = { inner ->
                        Box {
                            // Placeholder while the query field is empty
                            if (queryText.isBlank()) {
                                Text(tr("想说什么？"), color = scheme.onSurface.copy(alpha = 0.5f), fontSize = 14.sp)
                            }
                            inner()
                        }
                    },
                )
            }
        }
    }
}
