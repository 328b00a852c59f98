package com.pellato.supersound.nativeapp

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Grid tile for one track: a cover that opens on tap and shows a favourite menu on long press. A
 * title and a favourite toggle appear either over the cover or below it.
 */
@Composable
internal fun CatalogCard(
    api: Api,
    track: Track,
    titleOverlay: Boolean,
    isFavorite: Boolean,
    isLoading: Boolean,
    onClick: () -> Unit,
    onToggleFavorite: () -> Unit,
) {
    // Keyed on track.id, so a tile that is recomposed for a different track starts with its menu
    // closed.
    var menuExpanded by remember(track.id) { mutableStateOf(false) }
    Column(Modifier.padding(bottom = 16.dp)) {
        // Height follows width at 290:212, so a 212dp-wide tile is 290dp tall.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(212f / 290f)
                .clip(RoundedCornerShape(12.dp))
                .testTag("catalog.${track.id}")
                // A long press opens the favourite menu.
                .combinedClickable(onClick = onClick, onLongClick = { menuExpanded = true }),
        ) {
            NativeCover(api, track, Modifier.fillMaxSize())
            if (titleOverlay) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(47.dp)
                        .align(Alignment.BottomCenter)
                        .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.78f)))),
                ) {
                    // With one line and no wrapping, a title too wide for the tile scrolls instead
                    // of being cut. Int.MAX_VALUE keeps it scrolling.
                    Text(
                        track.displayTitle,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .padding(horizontal = 6.dp, vertical = 10.dp)
                            .basicMarquee(iterations = Int.MAX_VALUE),
                        color = Color.White,
                        fontSize = 12.sp,
                        lineHeight = 15.sp,
                        textAlign = TextAlign.Center,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            } else {
                Box(Modifier.align(Alignment.BottomEnd).padding(7.dp)) {
                    TabSymbol(8, Color.White, 24.dp)
                }
            }
            // Box stacks children in order, so the spinner is drawn over the cover and the title
            // strip.
            if (isLoading) CircularProgressIndicator(Modifier.size(24.dp).align(Alignment.Center), color = Color.White, strokeWidth = 2.dp)
            // Declared inside the cover Box, so the menu opens anchored to the cover.
            DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                // The menu closes before the toggle runs. The label comes from the isFavorite
                // value at composition.
                DropdownMenuItem(text = { Text(tr(if (isFavorite) "取消收藏" else "收藏")) }, onClick = {
                    menuExpanded = false
                    onToggleFavorite()
                })
            }
        }
        if (!titleOverlay) {
            Text(
                track.displayTitle,
                modifier = Modifier.fillMaxWidth().padding(top = 7.dp).basicMarquee(iterations = Int.MAX_VALUE).testTag("catalog.title.${track.id}"),
                fontSize = 14.sp,
                lineHeight = 17.sp,
                softWrap = false,
                maxLines = 1,
            )
            // Without the overlay, this row gives a one-tap toggle as well as the long-press menu.
            Row(
                Modifier.padding(top = 7.dp).clickable { onToggleFavorite() },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                DesignAsset("icon_favorite", Modifier.size(12.dp), null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(tr(if (isFavorite) "已收藏" else "收藏"), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, lineHeight = 16.sp)
            }
        }
    }
}

/**
 * The app's start: the launch gate, then the tabs of this edition with their bottom bar.
 */
class MainActivity : ComponentActivity() {
    val api: Api get() = NativeRuntime.api
    val audio: AudioCoordinator get() = NativeRuntime.audio
    /** Whether the sign-in page is open; a 401 or a log-out opens it (api.onInvalidSession). */
    val authPage = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NativeRuntime.ensure(this)
        api.onInvalidSession = { authPage.value = true }
        setContent {
            val dark = isSystemInDarkTheme()
            BrandedLaunchGate(dark) {
                MaterialTheme(colorScheme = if (dark) darkColorScheme() else lightColorScheme()) { Tabs() }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        NativeRuntime.setForeground(true)
    }

    override fun onStop() {
        NativeRuntime.setForeground(false)
        super.onStop()
    }

    @Composable
    private fun Tabs() {
        val tab = remember { mutableIntStateOf(0) }
        val grant = api.speakerAccess.grant
        LaunchedEffect(grant) { tabResetEffect(grant, tab) }
        Scaffold(bottomBar = {
            NavigationBar {
                SuperSoundEdition.navigationTabs(BuildConfig.OVERSEAS_EDITION).forEach { (id, label) ->
                    NavigationBarItem(
                        selected = tab.intValue == id,
                        onClick = { tab.intValue = id },
                        icon = { TabSymbol(id, LocalContentColor.current) },
                        label = { Text(tr(label)) },
                        modifier = Modifier.testTag("tab.$id"),
                    )
                }
            }
        }) { padding ->
            Box(Modifier.fillMaxSize().padding(padding)) {
                if (tab.intValue == 3) MeTab()
            }
        }
        if (authPage.value) AuthScreen(api) { authPage.value = false }
    }

    /** 我的: the account, then one row for each of the pages it opens over the tab. */
    @Composable
    private fun MeTab() {
        var page by remember { mutableStateOf("") }
        val close = { page = "" }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(tr("我的账户"), fontSize = 20.sp)
            if (api.token.isBlank()) {
                Text(tr("未登录"), color = MaterialTheme.colorScheme.onSurfaceVariant)
                Button({ authPage.value = true }, Modifier.testTag("me.login")) { Text(tr("去登录")) }
            } else {
                Text(api.getAccountName().ifBlank { tr("账户信息暂未加载") }, Modifier.testTag("me.account"), fontSize = 16.sp)
                if (api.accountMessage.isNotBlank()) Text(tr(api.accountMessage), color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                if (!api.accountChecked) TextButton({ api.refreshAccount() }, enabled = !api.accountLoading) { Text(tr("重新加载账户")) }
            }
            Column {
                MeRow("关于我们", "me.about") { page = "about" }
                MeRow("意见反馈", "me.feedback") { page = "feedback" }
            }
            if (api.token.isNotBlank()) {
                // The local session ends even when the server cannot be told.
                TextButton({ api.run({ api.request("/auth/logout", "POST") }, { api.clear() }, { api.clear() }) }, Modifier.testTag("me.logout"), content = ComposableSingletonsNativeAccountScreens.lambda1640566402)
            }
        }
        when (page) {
            "about" -> AboutUsDialog(api, close)
            "feedback" -> FeedbackScreen(api, close)
        }
    }

    @Composable
    private fun MeRow(title: String, tag: String, onClick: () -> Unit) {
        Row(Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag(tag).clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
            Text(tr(title), Modifier.weight(1f), fontSize = 15.sp)
            TabSymbol(9, MaterialTheme.colorScheme.onSurfaceVariant, 16.dp)
        }
    }
}
