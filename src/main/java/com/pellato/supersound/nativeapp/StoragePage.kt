package com.pellato.supersound.nativeapp

import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 存储管理: what the media cache holds against its limit and the free space, and clearing what no
 * player is using. Snapshots read the disk, so they run on Api's media pool.
 */
@Composable
internal fun StoragePage(api: Api, close: () -> Unit) {
    val context = LocalContext.current
    var snapshot by remember { mutableStateOf<NativeMediaCache.Snapshot?>(null) }
    var clearing by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    fun refresh() = api.media({ api.cache.snapshot() }, { snapshot = it }, { message = it })
    LaunchedEffect(Unit) { refresh() }
    AccountPage(close) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Box(Modifier.fillMaxWidth().height(44.dp)) {
                IconButton(close, Modifier.align(Alignment.CenterStart)) { accountBackSymbol() }
                Box(Modifier.align(Alignment.Center)) { ComposableSingletonsParitySurfacesKt.storageTitle() }
            }
            snapshot?.let { value ->
                listOf("缓存已用" to value.used, "图片缓存" to value.images, "音乐缓存" to value.music, "当前缓存上限" to value.limit, "系统可用空间" to value.free).forEach { (label, bytes) ->
                    Row(Modifier.fillMaxWidth().testTag("storage.$label")) {
                        Text(tr(label), Modifier.weight(1f), fontSize = 14.sp)
                        Text(Formatter.formatShortFileSize(context, bytes), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
                    }
                }
            }
            Text(tr("自动保留最近使用的音乐和封面，空间不足时先清理较久未使用的内容。缓存上限会随系统可用空间调整；安装包内的助睡素材不计入缓存。"), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            OutlinedButton({ message = ""; refresh() }, Modifier.fillMaxWidth(), content = ComposableSingletonsParitySurfacesKt.refreshStorageText)
            Button({
                clearing = true
                api.media({ api.cache.clearUnused(); api.cache.snapshot() }, { clearing = false; snapshot = it; message = "已清理，正在使用的缓存会在释放后删除。" }, { clearing = false; message = it })
            }, Modifier.fillMaxWidth().testTag("storage.clear"), enabled = !clearing) { Text(tr(if (clearing) "正在清理" else "清理未使用缓存")) }
            if (message.isNotEmpty()) Text(tr(message), fontSize = 13.sp)
        }
    }
}
