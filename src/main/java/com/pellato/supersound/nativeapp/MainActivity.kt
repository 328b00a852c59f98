/*
 * Builds the app's main screen in Compose: the catalog tile, the activity that owns the long-lived
 * controllers, its four tabs and the overlay pages, and the paged catalog loader. `onCreate` must
 * assign every `lateinit` controller before `setContent`, because `Tabs` and the pages read them
 * during composition; `onStart`/`onStop` flip the foreground flag and pause or resume voice work,
 * and `onDestroy` releases the controllers. Catalog, favourites and speaker state live in Compose
 * `MutableState`s that the screens share. Each async load stamps itself with an `AtomicLong`
 * generation, and a reply is applied only if no newer load or disposal has bumped that counter
 * since.
 */
package com.pellato.supersound.nativeapp

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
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
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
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
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import androidx.lifecycle.compose.currentStateAsState
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Draws one catalog tile, either with the title faded over the cover or with the title and a
 * favourite toggle below it. The long-press menu and the bottom row both call `onToggleFavorite`;
 * the caller decides what toggling means.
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
    // Keyed by `track.id`, so when a grid slot is reused for another track its menu starts closed
    // instead of inheriting the old open state.
    var menuExpanded by remember(track.id) { mutableStateOf(false) }
    Column(Modifier.padding(bottom = 16.dp)) {
        // The aspect ratio gives height = width × 290 / 212; for example, a 106 dp wide cell
        // becomes 145 dp tall.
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
                // The 47 dp strip fades from transparent to 78 % black so the white title stays
                // readable on any cover.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(47.dp)
                        .align(Alignment.BottomCenter)
                        .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.78f)))),
                ) {
                    // `softWrap = false` with `maxLines = 1` keeps the title on one line, and the
                    // marquee with `Int.MAX_VALUE` iterations scrolls a long title endlessly
                    // instead of cutting it off.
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
            // The spinner is drawn after the cover and the overlay, so it sits on top of them,
            // centred.
            if (isLoading) CircularProgressIndicator(Modifier.size(24.dp).align(Alignment.Center), color = Color.White, strokeWidth = 2.dp)
            // Placed inside the cover's `Box`, the menu anchors to the tile; both dismissing and
            // choosing close it.
            DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                // The label follows `isFavorite`, so the same item either adds or removes; the
                // menu is closed before the callback runs.
                DropdownMenuItem(text = { Text(tr(if (isFavorite) "取消收藏" else "收藏")) }, onClick = {
                    menuExpanded = false
                    onToggleFavorite()
                })
            }
        }
        // Without the overlay, the title and a tappable favourite row go below the cover; tapping
        // this row toggles at once, with no long press.
        if (!titleOverlay) {
            Text(
                track.displayTitle,
                modifier = Modifier.fillMaxWidth().padding(top = 7.dp).basicMarquee(iterations = Int.MAX_VALUE).testTag("catalog.title.${track.id}"),
                fontSize = 14.sp,
                lineHeight = 17.sp,
                softWrap = false,
                maxLines = 1,
            )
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
    /**
     * These helpers take the activity and the state holders as arguments, so tile callbacks can
     * run them without capturing composable scope.
     */
    companion object {
        /** Plays a catalog tile with the tiles shown beside it as the music queue. */
        fun play(activity: MainActivity, tracks: MutableState<List<Track>>, filterFavorites: MutableState<Boolean>, category: MutableState<String>, catalogError: MutableState<String>, track: Track) = catalogAction(catalogError) {
            // Rebuilds the same filter `SleepTab` uses for `visible`, reading the state's current
            // values at click time, so the queue matches the tiles on screen. An exception from
            // `audio.play` is caught by `catalogAction` and shown as the catalog error.
            val shown = tracks.value.filter { matchesCategory(it, category.value) && (!filterFavorites.value || it.id in activity.favorites.ids) }
            activity.audio.play(track, candidates = shown)
        }

        /** A catalog action's refusal shows on the catalog; the sign-in check gives no text of its own. */
        fun catalogAction(catalogError: MutableState<String>, action: () -> Unit) {
            try {
                action()
                // Success clears any earlier error, so a retried action that now works removes the
                // old message.
                catalogError.value = ""
            } catch (error: Exception) {
                // A failure with a null or blank message falls back to the fixed sign-in prompt;
                // any other message is shown as it is.
                catalogError.value = error.message.orEmpty().ifBlank { "请先登录" }
            }
        }

        /** Signed out, the sign-in page opens; any other refusal shows as the notice. */
        fun guarded(activity: MainActivity, authPage: MutableState<Boolean>, notice: MutableState<String>, action: () -> Unit) {
            try {
                action()
                notice.value = ""
            } catch (error: Exception) {
                // The branch depends only on whether the token is blank, not on the exception's
                // type. Signed in, an exception with no message sets the notice to empty, so
                // nothing is shown.
                if (activity.api.token.isBlank()) authPage.value = true else notice.value = error.message.orEmpty()
            }
        }
    }

    /**
     * Both getters read `NativeRuntime` on every access, which is why `NativeRuntime.ensure(this)`
     * runs first in `onCreate`, before either is used.
     */
    val api: Api get() = NativeRuntime.api
    val audio: AudioCoordinator get() = NativeRuntime.audio
    /**
     * Assigned in `onCreate`; `play` reads `favorites.ids` through the activity when it builds the
     * queue.
     */
    lateinit var favorites: PlaybackFavorites
        private set
    /** The BLE control speaker, allowed what the speaker grant allows. */
    lateinit var speaker: Speaker
        private set
    /**
     * Holds the unsubscribe function returned by `observe` in `onCreate`; `onDestroy` calls it.
     */
    private var stopSpeakerAccess: () -> Unit = {}
    /** 练习 (domestic edition): the learning model and its live practice, kept while the activity lives. */
    private lateinit var learning: Learning
    private lateinit var realtime: Realtime
    /** The floating assistant and its link to the account, playback, speakers, location and voice. */
    lateinit var assistant: AssistantController
        private set
    private lateinit var assistantHost: NativeAssistantHost
    /** What waits for the system's answer to the assistant's permission request. */
    private var permissionAnswer: (Boolean) -> Unit = {}
    /**
     * Registered as a field initializer, so registration happens while the activity is being
     * constructed. The answer counts as granted if any requested permission was granted; for
     * example, coarse allowed and fine refused gives `true`, matching the any-held check in
     * `withPermission`.
     */
    private val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { answer -> permissionAnswer(answer.values.any { it }) }
    /** Whether the sign-in page is open; a 401 or a log-out opens it (api.onInvalidSession). */
    val authPage = mutableStateOf(false)
    /**
     * Tab index: 0–3 each select a page in `Tabs`.
     */
    private val tab = mutableIntStateOf(0)
    /** The update check, offer and download; made once, its work bound to this activity's scope. */
    private lateinit var updates: PreviewUpdateController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NativeRuntime.ensure(this)
        api.onInvalidSession = { authPage.value = true }
        favorites = PlaybackFavorites(applicationContext, api)
        updates = PreviewUpdateController(this, lifecycleScope, "https://updates.example", UpdateChannel.OVERSEAS, api.client)
        // The speaker gets lambdas rather than values, so each call reads the current grant and
        // scope.
        speaker = Speaker(this, { api.speakerAccess.grant.control }, { api.speakerAccess.scope }, { api.speakerAccess.grant.bleName })
        // Called once by hand so the speaker matches the grant it starts with; from then on,
        // `observe` calls it on every change.
        speaker.authorizationChanged()
        stopSpeakerAccess = api.speakerAccess.observe(speaker::authorizationChanged)
        learning = Learning(this, api, audio)
        realtime = Realtime(api, audio)
        assistantHost = NativeAssistantHost(this, api, speaker, audio, NativeRuntime.audioSpeaker)
        // Both hooks go through `withPermission`; for location, holding either coarse or fine is
        // enough to skip the system prompt.
        assistantHost.requestMicrophone = { granted, denied -> withPermission(arrayOf(Manifest.permission.RECORD_AUDIO), granted, denied) }
        assistantHost.requestLocation = { granted, denied -> withPermission(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), granted, denied) }
        // Music the assistant plays takes the list it shows as the player's queue.
        assistantHost.musicCandidates = { assistant.rows }
        // `assistant` is assigned only here, after `musicCandidates` was set; the lambda reads it
        // only when called, so it must not be called before this line.
        assistant = AssistantController(assistantHost)
        setContent {
            val dark = isSystemInDarkTheme()
            // One `dark` value feeds both the launch gate and the Material colour scheme, so the
            // two follow the system theme together.
            BrandedLaunchGate(dark) {
                MaterialTheme(colorScheme = if (dark) darkColorScheme() else lightColorScheme()) { Tabs() }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        NativeRuntime.setForeground(true)
        // `learning.resume()` here pairs with `learning.suspend()` in `onStop`.
        learning.resume()
        // Each return to the foreground may check; the controller skips it within 6 h of the last.
        updates.checkForUpdate(false)
    }

    override fun onStop() {
        NativeRuntime.setForeground(false)
        // In the background nothing is recorded or spoken.
        learning.suspend()
        // The live practice is closed only when active, so a stop with no practice running does
        // nothing to it.
        if (realtime.active) realtime.close()
        super.onStop()
    }

    override fun onDestroy() {
        // Unsubscribing before `speaker.close()` means no grant change reaches the speaker after
        // it is closed.
        stopSpeakerAccess()
        speaker.close()
        learning.close()
        realtime.close()
        assistantHost.destroy()
        super.onDestroy()
    }

    /** Runs granted at once when any of the permissions is held; otherwise asks the system first. */
    private fun withPermission(permissions: Array<String>, granted: () -> Unit, denied: () -> Unit) {
        // If any one of the permissions is already held, `granted` runs at once and no request is
        // made.
        if (permissions.any { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) return granted()
        // Stored before `launch`, so the result callback registered in `permissionRequest` finds
        // this request's handlers; a second request made before the answer replaces the first
        // one's handlers.
        permissionAnswer = { if (it) granted() else denied() }
        permissionRequest.launch(permissions)
    }

    @Composable
    private fun Tabs() {
        // The grant is read during composition and keys several effects below, so a change to it
        // relaunches them.
        val grant = api.speakerAccess.grant
        LaunchedEffect(grant) { tabResetEffect(grant, tab) }
        // Favourites belong to the session: loaded for each sign-in, dropped at sign-out.
        LaunchedEffect(api.token) { if (api.token.isBlank()) favorites.reset() else favorites.load() }
        var playerOpen by remember { mutableStateOf(false) }
        // Automatic speaker discovery: in front, with control and no sign-in page over it; while no
        // speaker is connected it is looked for only on 首页.
        val foreground = LocalLifecycleOwner.current.lifecycle.currentStateAsState().value.isAtLeast(Lifecycle.State.STARTED)
        // Recomputed on every recomposition from six inputs; the effect below acts only when the
        // result or the grant changes.
        val scan = SpeakerScanLifecycle.action(speaker.ready, foreground, grant.control, authPage.value, speaker.pickerPresented, tab.intValue)
        // Only START and CANCEL trigger a call; any other action leaves discovery as it is.
        LaunchedEffect(scan, grant) { if (scan == SpeakerScanLifecycle.Action.START) speaker.startAutomatic() else if (scan == SpeakerScanLifecycle.Action.CANCEL) speaker.pauseDiscovery() }
        // The assistant works in front (a new session re-arms its wake); another account or speaker
        // ends its turn, another account its queue too. Leaving a tab closes its panel.
        LaunchedEffect(foreground, api.token) { assistant.setActive(foreground) }
        // A change of token resets the assistant's queue; a grant change on the next line keeps
        // the queue. Like every `LaunchedEffect`, each of these also runs once when `Tabs` is
        // first composed.
        LaunchedEffect(api.token) { assistant.contextChanged(resetQueue = true) }
        LaunchedEffect(grant) { assistant.contextChanged() }
        LaunchedEffect(tab.intValue) { assistant.pageChanged() }
        Scaffold(bottomBar = {
            Column {
                // The mini player sits above the tabs while anything plays.
                if (audio.layers.isNotEmpty()) MiniPlayerBar(api, audio) { playerOpen = true }
                NavigationBar {
                    // The ids come from the edition's tab list and must match the `when` branches
                    // below; any other id shows no page.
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
                when (tab.intValue) {
                    0 -> HomeTab(this@MainActivity)
                    1 -> SleepTab()
                    2 -> LearningScreen(api, learning, realtime) { authPage.value = true }
                    3 -> MeTab()
                }
                // Drawn after the tab content in the same `Box`, so the assistant button floats
                // above every tab.
                FloatingAssistant(api, assistant, Modifier.align(Alignment.BottomEnd).padding(end = 18.dp, bottom = 18.dp))
            }
        }
        // The player, the sign-in page and the update dialog are composed after the `Scaffold`, so
        // they draw over it, and sign-in draws over the player.
        if (playerOpen) PlayerSurface(api, audio, favorites, assistant) { playerOpen = false }
        if (authPage.value) AuthScreen(api) { authPage.value = false }
        updates.Dialog()
    }

    /** 我的: the account, then one row for each of the pages it opens over the tab. */
    @Composable
    private fun MeTab() {
        // An empty string means no page is open; each row sets a key that the `when` at the end of
        // this function matches.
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
                // The reload button appears only until the account has been checked, and is
                // disabled during a load so only one refresh runs at a time.
                if (!api.accountChecked) TextButton({ api.refreshAccount() }, enabled = !api.accountLoading, content = ComposableSingletonsMainActivityKt.reloadAccountText)
            }
            Column {
                // The personal-information row exists only when signed in; the other rows are
                // always shown.
                if (api.token.isNotBlank()) MeRow("个人信息", "me.personal") { page = "personal" }
                MeRow("我喜欢的", "me.favorites") { page = "favorites" }
                MeRow("权限设置", "me.permissions") { page = "permissions" }
                MeRow("语言设置", "me.language") { page = "language" }
                MeRow("存储管理", "me.storage") { page = "storage" }
                MeRow("检查更新", "me.update") { updates.checkForUpdate(true) }
                MeRow("关于我们", "me.about") { page = "about" }
                MeRow("意见反馈", "me.feedback") { page = "feedback" }
            }
            if (api.token.isNotBlank()) {
                // The local session ends even when the server cannot be told.
                TextButton({ api.run({ api.request("/auth/logout", "POST") }, { api.clear() }, { api.clear() }) }, Modifier.testTag("me.logout"), content = ComposableSingletonsNativeAccountScreens.logoutText)
            }
        }
        // The chosen page is composed after the `Column`, so it draws over the tab; an unknown key
        // shows nothing.
        when (page) {
            "favorites" -> FavoritesPage(close)
            "about" -> AboutUsDialog(api, close)
            "feedback" -> FeedbackScreen(api, close)
            // After an e-mail or password change the session is over: the page closes onto sign-in.
            "personal" -> PersonalInformationDialog(api, close) { close(); authPage.value = true }
            "permissions" -> PermissionsPage(close)
            "language" -> LanguagePage(this, close)
            "storage" -> StoragePage(api, close)
        }
    }

    /** The permissions panel, rebuilt from the real permission checks and on every resume. */
    @Composable
    private fun PermissionsPage(close: () -> Unit) {
        val lifecycle = LocalLifecycleOwner.current.lifecycle
        // Starts from the real checks; after that, `state` is refreshed on resume and after each
        // launcher result.
        var state by remember { mutableStateOf(permissionsState()) }
        // Keyed on the lifecycle, so a different owner gets its own observer. Coming back from
        // system settings triggers ON_RESUME and brings the panel up to date.
        DisposableEffect(lifecycle) {
            val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) state = permissionsState() }
            lifecycle.addObserver(observer)
            PermissionsPanelDisposable(lifecycle, observer)
        }
        // With Bluetooth allowed, finding a speaker happens on 首页.
        val findSpeaker = { close(); tab.intValue = 0 }
        val microphone = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { state = permissionsState() }
        // After the system answers, the state is re-read; if both Bluetooth permissions are now
        // held, the page closes and switches to 首页.
        val bluetooth = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            state = permissionsState()
            if (state.bluetoothAllowed) findSpeaker()
        }
        // `openBluetooth` goes straight to 首页 when Bluetooth is already allowed, and otherwise
        // asks for scan and connect together.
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
                // A disabled location service is checked first and wins over any grant; a null
                // `LocationManager` also counts as disabled, because of `!= true`.
                getSystemService(LocationManager::class.java)?.isLocationEnabled != true -> "系统定位服务已关闭，可手动输入城市"
                // Either coarse or fine is enough to report location as allowed.
                granted(Manifest.permission.ACCESS_COARSE_LOCATION) || granted(Manifest.permission.ACCESS_FINE_LOCATION) -> "定位已允许，仅查询时获取大致区域"
                else -> "定位尚未授权，查询当地内容时按需申请"
            },
            wakeStatus = if (microphone) "本地离线唤醒已就绪，无需系统语音识别权限" else "允许麦克风后可使用本地离线唤醒",
            microphoneHelp = if (BuildConfig.OVERSEAS_EDITION) "用于 AI 语音对话和你开启的前台语音唤醒；进入后台停止监听。" else "用于 AI 语音对话、你开启的前台语音唤醒和双语练习；进入后台停止监听。",
            aiEnabled = api.speakerAccess.grant.ai,
        )
    }

    /** 睡眠: the catalog's categories and its grid of tiles, a page at a time ("更多"). */
    @Composable
    private fun SleepTab() {
        val musicBrowsingAllowed = SuperSoundEdition.canBrowseMusic(api.homeMusicAllowed, BuildConfig.OVERSEAS_EDITION)
        val sleepCatalog = SuperSoundEdition.usesSleepCatalog(musicBrowsingAllowed, false, BuildConfig.OVERSEAS_EDITION)
        // Every `load` increments this counter, and a reply is applied only if the counter still
        // has the value stamped when that load began.
        val catalogGeneration = remember { AtomicLong() }
        val category = remember { mutableStateOf("") }
        val loading = remember { mutableStateOf(false) }
        val catalogHasMore = remember { mutableStateOf(false) }
        val tracks = remember { mutableStateOf(listOf<Track>()) }
        val catalogPage = remember { mutableIntStateOf(0) }
        val catalogError = remember { mutableStateOf("") }
        val filterFavorites = remember { mutableStateOf(false) }
        val grid = rememberLazyGridState()
        // Starting over: the first page, in the catalog's default category.
        val start = { catalogPage.intValue = 0; CatalogStartTask(sleepCatalog, category, catalogGeneration, true, this, loading, catalogHasMore, tracks, catalogPage, catalogError, musicBrowsingAllowed)() }
        // Keyed on `sleepCatalog`, so switching between the bundled catalog and the service
        // catalog starts over from page 1.
        LaunchedEffect(sleepCatalog) { start() }
        // Leaving the tab makes a load still in flight stale.
        DisposableEffect(catalogGeneration) { GenerationDisposable(catalogGeneration) }
        // Any change of category or of the favourites filter scrolls the grid back to the first
        // row; this also runs once on entry.
        LaunchedEffect(category.value, filterFavorites.value) { ScrollGridToTop(grid)() }
        // The "全部" entry is added only for the service catalog; the rest are the distinct labels
        // of the tracks loaded so far, in load order, so the row can grow as more pages arrive.
        val categories = (if (sleepCatalog) emptyList() else listOf("全部")) + tracks.value.map { categoryLabel(it.category) }.distinct()
        val visible = tracks.value.filter { matchesCategory(it, category.value) && (!filterFavorites.value || it.id in favorites.ids) }
        Column(Modifier.fillMaxSize()) {
            LazyRow(Modifier.fillMaxWidth().height(44.dp)) {
                items(categories.size) { index -> CategoryItemContent(categories, category)(this, index) }
            }
            FilterChip(filterFavorites.value, { filterFavorites.value = !filterFavorites.value }, { Text(tr("只看收藏")) }, Modifier.padding(horizontal = 16.dp).testTag("catalog.favorites"))
            if (catalogError.value.isNotEmpty()) Text(tr(catalogError.value), Modifier.padding(horizontal = 16.dp).testTag("catalog.error"), color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            // Retry is offered only when there is an error and no tiles at all; with some tiles
            // loaded, the "更多" button carries on instead.
            if (catalogError.value.isNotEmpty() && tracks.value.isEmpty()) TextButton(start, Modifier.padding(horizontal = 8.dp), content = ComposableSingletonsMainActivityKt.retryButtonText)
            LazyVerticalGrid(GridCells.Fixed(3), Modifier.fillMaxSize(), grid, PaddingValues(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Keys are track ids; `load` de-duplicates by id, so keys stay unique within a
                // list.
                items(visible.size, { visible[it].id }) { CatalogGridItem(it, visible, this@MainActivity, sleepCatalog, tracks, filterFavorites, category, catalogError) }
                // The footer spans the whole row, below all three columns.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        // The footer shows a spinner during a load, "更多" while more pages remain,
                        // and nothing once the catalog is exhausted.
                        if (loading.value) CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
                        else if (catalogHasMore.value) TextButton({ load(catalogGeneration, true, sleepCatalog, this@MainActivity, loading, catalogHasMore, tracks, catalogPage, catalogError, musicBrowsingAllowed) }, Modifier.testTag("catalog.more"), content = ComposableSingletonsMainActivityKt.moreText)
                    }
                }
            }
        }
    }

    /** 我喜欢的: the account's favourites (server) and the favourite sleep sounds kept on the phone. */
    @Composable
    private fun FavoritesPage(close: () -> Unit) {
        val savedGeneration = remember { AtomicLong() }
        val savedRows = remember { mutableStateOf(listOf<Track>()) }
        val savedLoading = remember { mutableStateOf(true) }
        val notice = remember { mutableStateOf("") }
        // Keyed on the token, so the list reloads after each sign-in or sign-out. A bumped
        // generation makes an earlier request's reply ignored.
        LaunchedEffect(api.token) {
            val generation = savedGeneration.incrementAndGet()
            savedLoading.value = true
            // Merges the server's favourites with the bundled tracks whose ids are stored in
            // `favorites.ids`, then filters the merged list for the edition.
            api.run({ trackRows(api.request("/favorites")) + bundledTracks(this@MainActivity).filter { it.id in favorites.ids } }, { rows ->
                if (generation == savedGeneration.get()) {
                    // Only the newest request may write, so a slow reply for an older token cannot
                    // overwrite a newer list.
                    savedRows.value = SuperSoundEdition.visibleFavorites(rows, BuildConfig.OVERSEAS_EDITION)
                    savedLoading.value = false
                }
            }, {
                if (generation == savedGeneration.get()) {
                    savedLoading.value = false
                    notice.value = "暂时无法读取收藏，请稍后重试。"
                }
            })
        }
        AccountPage(close) {
            Column(Modifier.fillMaxSize()) {
                Box(Modifier.fillMaxWidth().height(44.dp)) {
                    IconButton(close, Modifier.align(Alignment.CenterStart)) { accountBackSymbol() }
                    Box(Modifier.align(Alignment.Center)) { ComposableSingletonsMainActivityKt.favoritesTitle() }
                }
                if (notice.value.isNotEmpty()) Text(tr(notice.value), Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                // The spinner or the empty text sits above the grid; the grid is composed either
                // way and is simply empty while `rows` is empty.
                if (savedLoading.value) CircularProgressIndicator(Modifier.padding(16.dp).size(24.dp), strokeWidth = 2.dp)
                else if (savedRows.value.isEmpty()) Text(tr("还没有收藏的声音，长按封面即可收藏"), Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
                val rows = savedRows.value
                LazyVerticalGrid(GridCells.Fixed(3), Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Each tile gets the page's generation and state, so its own actions can
                    // update this list and its notice.
                    items(rows.size, { rows[it].id }) { GridTrackItemContent(rows, this@MainActivity, savedGeneration, savedRows, authPage, notice, savedLoading)(this, it) }
                }
            }
        }
    }

    @Composable
    private fun MeRow(title: String, tag: String, onClick: () -> Unit) {
        // The whole row is tappable and at least 52 dp tall, however short the title.
        Row(Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag(tag).clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
            Text(tr(title), Modifier.weight(1f), fontSize = 15.sp)
            TabSymbol(9, MaterialTheme.colorScheme.onSurfaceVariant, 16.dp)
        }
    }
}

/**
 * A preview of the home tab's control notice: "预览反馈" sends a pretend command, and its notice
 * shows and expires as ControlNoticeState rules.
 */
@Composable
fun HomeControlFeedbackPreview() {
    val message = remember { mutableStateOf("") }
    var notice by remember { mutableStateOf(ControlNoticeState()) }
    val scope = rememberCoroutineScope()
    // Keyed on `message`: each new message cancels a pending delay and restarts with `receive`, so
    // only the latest notice expires after 2.6 s. Sending the same text again does not change the
    // key, so the effect does not run again.
    LaunchedEffect(message.value) {
        notice = notice.receive(message.value, SystemClock.elapsedRealtime())
        delay(2_600)
        notice = notice.expire(SystemClock.elapsedRealtime())
    }
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The command is sent in a coroutine from the composition's scope; its result reaches the
        // notice through `message`.
        Button({ scope.launch { sendHomeControlFeedback(message) } }, content = ComposableSingletonsParitySurfacesKt.previewFeedbackText)
        if (notice.message.isNotEmpty()) Text(tr(notice.message), fontSize = 13.sp)
    }
}

/**
 * Tiles per page for both catalogs; the "more" check compares page × 6 with the total.
 */
private const val CATALOG_PAGE_SIZE = 6

/** The bundled sleep sounds (assets/SleepAssets/catalog.json). Reads an asset: off the main thread. */
internal fun bundledTracks(context: Context): List<Track> =
    trackRows(JSONObject(context.assets.open("SleepAssets/catalog.json").bufferedReader().use { it.readText() }))

/**
 * Loads the catalog page after catalogPage (0 = none yet): the bundled sleep sounds, or side B of
 * the service when music may be browsed. Page 1 replaces the tiles, later pages add to them; a
 * newer load, or the catalog leaving the screen, drops this one's reply.
 */
internal fun load(catalogGeneration: AtomicLong, showCatalog: Boolean, sleepCatalog: Boolean, activity: MainActivity, loading: MutableState<Boolean>, catalogHasMore: MutableState<Boolean>, tracks: MutableState<List<Track>>, catalogPage: MutableIntState, catalogError: MutableState<String>, musicBrowsingAllowed: Boolean) {
    // Incremented before the early return, so even a load that is skipped makes any reply still in
    // flight stale.
    val generation = catalogGeneration.incrementAndGet()
    // With nothing to show, only the spinner is cleared; the tiles, the page number and the error
    // stay as they were.
    if (!showCatalog || !(sleepCatalog || musicBrowsingAllowed)) {
        loading.value = false
        return
    }
    // The next page is one past the last loaded: `start` resets `catalogPage` to 0, so the first
    // load asks for page 1.
    val page = catalogPage.intValue + 1
    loading.value = true
    catalogError.value = ""
    activity.api.run({
        if (sleepCatalog) {
            val all = bundledTracks(activity)
            // Page slicing: with 14 bundled tracks, page 2 drops 6 and takes 6 (items 6–11), and
            // more = 12 < 14 = true; page 3 takes the last 2, and 18 < 14 gives false.
            all.drop((page - 1) * CATALOG_PAGE_SIZE).take(CATALOG_PAGE_SIZE) to (page * CATALOG_PAGE_SIZE < all.size)
        } else {
            val reply = activity.api.request("/content?side=B&platform=android&locale=${NativeLocale.code}&page=$page&pageSize=$CATALOG_PAGE_SIZE") as JSONObject
            // The remote catalog reports `total`, and more pages remain while page × 6 is below
            // it.
            trackRows(reply) to (page * CATALOG_PAGE_SIZE < reply.getInt("total"))
        }
    }, { (rows, more) ->
        if (generation == catalogGeneration.get()) {
            // Page 1 replaces the list; a later page is appended, and `distinctBy` keeps the first
            // copy of any repeated id.
            tracks.value = if (page == 1) rows else (tracks.value + rows).distinctBy(Track::id)
            catalogPage.intValue = page
            catalogHasMore.value = more
            loading.value = false
            // A successful but empty catalog is still shown as an error, which makes the retry
            // button appear.
            if (tracks.value.isEmpty()) catalogError.value = "暂无内容，请稍后重试"
        }
    }, {
        // On failure, the tiles and the page number are kept, so "更多" asks for the same page
        // again.
        if (generation == catalogGeneration.get()) {
            loading.value = false
            catalogError.value = it
        }
    })
}
