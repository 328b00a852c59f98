package com.pellato.supersound.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * 语言设置: the interface language. A choice is taken only once its spoken voice is ready
 * (PrepareLanguageAction, which may download a voice pack and shows its progress here).
 */
@Composable
internal fun LanguagePage(activity: MainActivity, close: () -> Unit) {
    val scope = rememberCoroutineScope()
    val languagePercent = remember { mutableIntStateOf(-1) }
    val languagePreparationFailed = remember { mutableStateOf(false) }
    val preparingLanguage = remember { mutableStateOf(false) }
    AccountPage(close) {
        Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            AccountHeader("语言设置", !preparingLanguage.value, close)
            Text(tr("界面语言"), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            (listOf(LanguagePolicy.system) + LanguagePolicy.supported).forEach { choice ->
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("language.$choice").selectable(NativeLocale.selection == choice, !preparingLanguage.value) {
                        languagePreparationFailed.value = false
                        languagePercent.intValue = -1
                        preparingLanguage.value = true
                        scope.launch {
                            PrepareLanguageAction(choice, activity, languagePercent, languagePreparationFailed, preparingLanguage).run(this)
                            if (!languagePreparationFailed.value) activity.audio.languageChanged()
                        }
                    },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(NativeLocale.selection == choice, null)
                    Text(tr(LanguagePolicy.name(choice)), Modifier.padding(start = 12.dp), fontSize = 15.sp)
                }
            }
            if (preparingLanguage.value) {
                val percent = languagePercent.intValue
                if (percent >= 0) LinearProgressIndicator({ percent / 100f }, Modifier.fillMaxWidth()) else LinearProgressIndicator(Modifier.fillMaxWidth())
                if (percent >= 0) Text("$percent%", fontSize = 12.sp)
            }
            if (languagePreparationFailed.value) Text(tr("系统缺少此语言的朗读语音"), Modifier.testTag("language.failed"), color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        }
    }
}
