package com.pellato.supersound.nativeapp

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.runtime.DisposableEffect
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
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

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
    lateinit var favorites: PlaybackFavorites
        private set
    /** Whether the sign-in page is open; a 401 or a log-out opens it (api.onInvalidSession). */
    val authPage = mutableStateOf(false)
    private val tab = mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NativeRuntime.ensure(this)
        api.onInvalidSession = { authPage.value = true }
        favorites = PlaybackFavorites(applicationContext, api)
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
        val grant = api.speakerAccess.grant
        LaunchedEffect(grant) { tabResetEffect(grant, tab) }
        // Favourites belong to the session: loaded for each sign-in, dropped at sign-out.
        LaunchedEffect(api.token) { if (api.token.isBlank()) favorites.reset() else favorites.load() }
        var playerOpen by remember { mutableStateOf(false) }
        Scaffold(bottomBar = {
            Column {
                // The mini player sits above the tabs while anything plays.
                if (audio.layers.isNotEmpty()) MiniPlayerBar(api, audio) { playerOpen = true }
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
            }
        }) { padding ->
            Box(Modifier.fillMaxSize().padding(padding)) {
                if (tab.intValue == 3) MeTab()
            }
        }
        if (playerOpen) PlayerSurface(api, audio, favorites) { playerOpen = false }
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
                MeRow("权限设置", "me.permissions") { page = "permissions" }
                MeRow("语言设置", "me.language") { page = "language" }
                MeRow("存储管理", "me.storage") { page = "storage" }
            }
            if (api.token.isNotBlank()) {
                // The local session ends even when the server cannot be told.
                TextButton({ api.run({ api.request("/auth/logout", "POST") }, { api.clear() }, { api.clear() }) }, Modifier.testTag("me.logout"), content = ComposableSingletonsNativeAccountScreens.lambda1640566402)
            }
        }
        when (page) {
            "permissions" -> PermissionsPage(close)
            "language" -> LanguagePage(this, close)
            "storage" -> StoragePage(api, close)
        }
    }

    /** The permissions panel, rebuilt from the real permission checks and on every resume. */
    @Composable
    private fun PermissionsPage(close: () -> Unit) {
        val lifecycle = LocalLifecycleOwner.current.lifecycle
        var state by remember { mutableStateOf(permissionsState()) }
        DisposableEffect(lifecycle) {
            val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) state = permissionsState() }
            lifecycle.addObserver(observer)
            PermissionsPanelDisposable(lifecycle, observer)
        }
        // With Bluetooth allowed, finding a speaker happens on 首页.
        val findSpeaker = { close(); tab.intValue = 0 }
        val microphone = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { state = permissionsState() }
        val bluetooth = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            state = permissionsState()
            if (state.bluetoothAllowed) findSpeaker()
        }
        PermissionsLayout(
            state,
            requestMicrophone = { microphone.launch(Manifest.permission.RECORD_AUDIO) },
            openBluetooth = { if (state.bluetoothAllowed) findSpeaker() else bluetooth.launch(arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)) },
            openSystemSettings = { startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))) },
            close = close,
        )
    }

    private fun permissionsState(): PermissionsLayoutState {
        fun granted(permission: String) = checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        val microphone = granted(Manifest.permission.RECORD_AUDIO)
        return PermissionsLayoutState(
            microphoneAllowed = microphone,
            bluetoothAllowed = granted(Manifest.permission.BLUETOOTH_SCAN) && granted(Manifest.permission.BLUETOOTH_CONNECT),
            locationStatus = when {
                getSystemService(LocationManager::class.java)?.isLocationEnabled != true -> "系统定位服务已关闭，可手动输入城市"
                granted(Manifest.permission.ACCESS_COARSE_LOCATION) || granted(Manifest.permission.ACCESS_FINE_LOCATION) -> "定位已允许，仅查询时获取大致区域"
                else -> "定位尚未授权，查询当地内容时按需申请"
            },
            wakeStatus = if (microphone) "本地离线唤醒已就绪，无需系统语音识别权限" else "允许麦克风后可使用本地离线唤醒",
            microphoneHelp = if (BuildConfig.OVERSEAS_EDITION) "用于 AI 语音对话和你开启的前台语音唤醒；进入后台停止监听。" else "用于 AI 语音对话、你开启的前台语音唤醒和双语练习；进入后台停止监听。",
            aiEnabled = api.speakerAccess.grant.ai,
        )
    }

    @Composable
    private fun MeRow(title: String, tag: String, onClick: () -> Unit) {
        Row(Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag(tag).clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
            Text(tr(title), Modifier.weight(1f), fontSize = 15.sp)
            TabSymbol(9, MaterialTheme.colorScheme.onSurfaceVariant, 16.dp)
        }
    }
}
