/*
 * Manages one Bluetooth LE link to a compatible speaker: scanning, picking a device, connecting,
 * checking that it offers the control protocol, and sending ASCII commands, with progress exposed
 * as Compose state. Public actions check allowed(), which ties the session to the control flag,
 * scope and paired name recorded by authorizationChanged. Scan results and GATT callbacks are
 * posted to the main-looper handler, and each one is dropped unless it belongs to the current scan
 * ticket and callback or the current gatt. A link becomes ready only after connection, service
 * discovery, the notification descriptor write and the MTU request (or its timeout). disconnect
 * clears every timer and link field, and failed may schedule an automatic rescan.
 */
package com.pellato.supersound.nativeapp

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import androidx.annotation.RequiresApi
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import kotlin.text.Charsets

/**
 * The three lambdas are read again at each check, so the host can change its answers at any time.
 * The defaults deny control until the host supplies real values.
 */
class Speaker(
    private val context: Context,
    private val controlAllowed: () -> Boolean = { false },
    private val controlScope: () -> String = { "" },
    private val pairedName: () -> String = { "" }
) {
    // Every callback and timeout is posted here, so all state below is read and written on the
    // main thread.
    internal val handler = Handler(Looper.getMainLooper())
    // Null when the BluetoothManager service is missing; beginScan then reports that Bluetooth
    // must be turned on.
    private val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
    // The service UUID is the scan filter when no paired name is set, and it must exist after
    // service discovery; the notify and write characteristics below must also exist with the right
    // properties.
    internal val service: UUID = UUID.fromString("0000DFB0-0000-1000-8000-00805F9B34FB")
    private val notify: UUID = UUID.fromString("0000DFB1-0000-1000-8000-00805F9B34FB")
    private val write: UUID = UUID.fromString("0000DFB2-0000-1000-8000-00805F9B34FB")
    // These three fields record the authorization seen at the last authorizationChanged call and
    // are compared with the live lambdas in allowed().
    private var authorizedScope = ""
    private var authorized = false
    private var authorizedBleName = ""
    // Example: if the scope lambda starts returning a new value before authorizationChanged runs,
    // this returns false and every scan result, GATT event and command is refused.
    private fun allowed(): Boolean = controlAllowed() && authorizedScope == controlScope() && authorizedBleName == pairedName()
    private var gatt: BluetoothGatt? = null
    // Each timer is kept so it can be cancelled by handler.removeCallbacks once its step finishes
    // or the link is torn down.
    private var connectionTimeout: Runnable? = null
    private var mtuTimeout: Runnable? = null
    private var commandTimeout: Runnable? = null
    // Completion passed to send; finishCommand clears it before calling it, so each command
    // reports exactly once.
    private var commandDone: ((Boolean) -> Unit)? = null
    private var scanHandle: BluetoothLeScanner? = null
    // The identity of the active callback is compared in scan events and the scan timeout, so
    // events from an earlier scan are ignored.
    internal var scanCallback: ScanCallback? = null
    private var scanTimeout: Runnable? = null
    // automatic is set by startAutomatic and allows failed() to retry. selectionSuppressed blocks
    // automatic scans after the user dismisses or closes the flow, and automaticRetries counts
    // retries within one automatic run.
    private var automatic = false
    private var selectionSuppressed = false
    private var automaticRetries = 0
    private var automaticRetry: Runnable? = null

    var ready by mutableStateOf(false)
        private set
    var status by mutableStateOf("未连接音箱")
        internal set
    var devices by mutableStateOf(listOf<DiscoveredDevice>())
        internal set
    var scanning by mutableStateOf(false)
        private set
    var scanStatus by mutableStateOf("点击搜索兼容音箱")
        internal set
    var pickerPresented by mutableStateOf(false)
        private set
    var choiceRequired by mutableStateOf(false)
        private set

    // Holds the results of the current scan under a ticket and decides what happens when a scan
    // ends; devices is refreshed from its snapshot after each change.
    internal val discoveries = DiscoveryBook()
    internal val foundDevices = mutableMapOf<String, BluetoothDevice>()
    // Id of the device being connected or already connected; empty when no link exists.
    internal var connectingId by mutableStateOf("")
        private set
    private val saved = context.getSharedPreferences("native-speaker", Context.MODE_PRIVATE)

    // True between connect() and readiness, and also while completeReady is still pending.
    val connecting: Boolean get() = connectingId.isNotBlank() && !ready
    // Looks up the ready address in the device list and falls back to a generic label when it is
    // not listed.
    val connectedName: String get() = devices.firstOrNull { it.id == address }?.name ?: "音箱"
    // Empty unless the link is ready, so callers cannot act on a half-verified connection.
    val address: String get() = if (ready) gatt?.device?.address.orEmpty() else ""

    var commandBusy by mutableStateOf(false)
        private set
    var controlMessage by mutableStateOf("")
        private set
    var selectedControls by mutableStateOf(mapOf<String, String>())
        private set
    // Music traffic writes through writePayload and shares the link. A stalled write goes through
    // failed(), which disconnects and may retry.
    internal val tfMusic = TfMusic(
        handler = handler,
        write = { writePayload(it) },
        onWriteStalled = { failed("设备响应超时，请重新连接音箱") }
    )
    // Called only when a link that had reached ready is torn down, not when a connection attempt
    // fails.
    var onDisconnect: () -> Unit = {}

    // Any change in scope, allowed flag or paired name closes the current session before the new
    // values are stored. If the result is allowed, user suppression is lifted so automatic
    // discovery may run again.
    fun authorizationChanged() {
        val scope = controlScope()
        val allowed = controlAllowed()
        val bleName = pairedName()
        val changed = (authorizedScope != scope) || (authorized != allowed) || (authorizedBleName != bleName)
        if (changed) close()
        authorizedScope = scope
        authorized = allowed
        authorizedBleName = bleName
        if (changed && allowed) selectionSuppressed = false
    }

    // Returns silently when control is not allowed, a permission is missing, the user suppressed
    // selection, or the picker is open. Scanning starts only when there is no link, no pending
    // gatt and no scan already running.
    fun startAutomatic() {
        if (!allowed()) return
        val required = if (Build.VERSION.SDK_INT >= 31)
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        if (required.any { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }) return
        if (selectionSuppressed || pickerPresented) return
        // The retry counter resets only when automatic mode starts, not on each call during a run.
        if (!automatic) {
            automatic = true
            automaticRetries = 0
        }
        if (!ready && gatt == null && !scanning) {
            // Errors from beginScan are swallowed, so this call never throws.
            try {
                beginScan()
            } catch (e: Exception) {
            }
        }
    }

    // Cancels any pending retry. Scan results are kept only if a choice is waiting and the scan
    // has already finished.
    fun stopAutomatic() {
        automatic = false
        automaticRetry?.let(handler::removeCallbacks)
        automaticRetry = null
        stopScan(choiceRequired && !scanning)
    }

    fun openPicker() {
        if (!allowed()) return
        selectionSuppressed = false
        choiceRequired = false
        pickerPresented = true
    }

    // Selection stays suppressed unless a speaker is already ready, so automatic mode does not
    // reopen the flow right after a dismissal. An attempt that is still connecting is dropped.
    fun dismissPicker() {
        pickerPresented = false
        choiceRequired = false
        selectionSuppressed = !ready
        stopAutomatic()
        if (connecting) disconnect()
    }

    // Same as dismissPicker except that selectionSuppressed is left unchanged, so automatic
    // discovery can resume later.
    fun pauseDiscovery() {
        pickerPresented = false
        choiceRequired = false
        stopAutomatic()
        if (connecting) disconnect()
    }

    // With no paired name, any listed device may be chosen. With a paired name, the scan must have
    // finished and the discovery book must permit that id.
    fun canSelect(id: String): Boolean {
        if (!allowed()) return false
        if (authorizedBleName.isEmpty()) return true
        return !scanning && discoveries.permits(id)
    }

    // True only on API 31 or later when the current communication device has the link's address
    // and is an SCO or LE audio type.
    fun audioRouteReady(): Boolean = Build.VERSION.SDK_INT >= 31 && ready &&
        context.getSystemService(AudioManager::class.java).communicationDevice?.let {
            it.address.equals(address, ignoreCase = true) &&
                it.type in setOf(
                    AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                    AudioDeviceInfo.TYPE_BLE_HEADSET,
                    AudioDeviceInfo.TYPE_BLE_SPEAKER
                )
        } == true

    // Throws IllegalStateException through check or error when there is no link, the API is too
    // old, no matching audio device exists, or the system rejects it.
    @RequiresApi(Build.VERSION_CODES.S)
    fun selectAudioRoute() {
        check(ready) { "请先连接音箱" }
        check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { "本地测试版普通 AI 音频通道需要 Android 12 或更高版本" }
        val audio = context.getSystemService(AudioManager::class.java)
        val device = audio.availableCommunicationDevices.firstOrNull {
            it.address.equals(address, ignoreCase = true) &&
                it.type in setOf(
                    AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                    AudioDeviceInfo.TYPE_BLE_HEADSET,
                    AudioDeviceInfo.TYPE_BLE_SPEAKER
                )
        } ?: error("请先在系统蓝牙中连接该音箱的音频通道")
        check(audio.setCommunicationDevice(device)) { "无法选择音箱音频通道" }
    }

    // Changes one device's protocol state and republishes the list so the UI sees it.
    private fun mark(id: String, protocol: DeviceProtocol) {
        discoveries.mark(id, protocol)
        devices = discoveries.snapshot()
    }

    // Manual scan: it turns off automatic mode and lifts suppression, so failures afterwards do
    // not schedule automatic retries.
    fun scan() {
        if (connecting) error("正在连接音箱，请稍候")
        automatic = false
        selectionSuppressed = false
        choiceRequired = false
        beginScan()
    }

    // Throws on denied control, Bluetooth off, missing location on older APIs, or no scanner. Each
    // start cancels pending retries and any earlier scan before a new ticket is taken.
    private fun beginScan() {
        if (!allowed()) error("请连接可用设备")
        automaticRetry?.let(handler::removeCallbacks)
        automaticRetry = null
        stopScan(false)
        val currentAdapter = adapter
        if (currentAdapter == null || !currentAdapter.isEnabled) error("请打开蓝牙")
        // With a paired name set, rescanning drops the current link first, so the existing-link
        // block below only runs with no paired name.
        if (authorizedBleName.isNotEmpty()) disconnect()
        // Before API 31, BLE scan results need a location provider to be on, so either GPS or
        // network must be enabled.
        if (Build.VERSION.SDK_INT < 31) {
            val locations = context.getSystemService(LocationManager::class.java)
            if (!locations.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                !locations.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            ) error("此 Android 版本需要开启系统定位才能扫描蓝牙设备")
        }
        val currentScanner = currentAdapter.bluetoothLeScanner ?: error("蓝牙扫描暂不可用，请检查系统蓝牙")

        val bleName = authorizedBleName
        // The ticket ties later results and the timeout to this scan; a newer begin or a stop
        // makes it no longer accepted.
        val ticket = discoveries.begin(bleName)
        devices = emptyList()
        foundDevices.clear()
        scanning = true
        scanStatus = "正在搜索兼容音箱，请稍候"
        status = scanStatus

        // A link that is still pending or ready is put back into the fresh list with a fixed
        // strong signal, so it stays selectable during the rescan.
        gatt?.device?.let { existing ->
            if (connectingId.isBlank()) return@let
            discoveries.update(ticket, existing.address, null, existing.name, 127, ready)
            foundDevices[existing.address] = existing
            discoveries.mark(existing.address, if (ready) DeviceProtocol.READY else DeviceProtocol.VERIFYING)
            devices = discoveries.snapshot()
        }
        val callback = object : ScanCallback() {
            private fun receive(result: ScanResult) {
                handler.post {
                    // Drops results that arrive after authorization changed, the paired name
                    // changed, the ticket expired, or another callback replaced this one.
                    if (!allowed() || authorizedBleName != bleName || !discoveries.accepts(ticket) || scanCallback !== this) return@post
                    val scannedDevice = result.device
                    val address = scannedDevice.address
                    // direct is true when the advertisement itself lists the control service UUID.
                    val direct = result.scanRecord?.serviceUuids?.any { it.uuid == service } == true
                    // The discovery book may reject a result, for example one that does not match
                    // the paired name; such devices are not stored in foundDevices.
                    if (!discoveries.update(ticket, address, result.scanRecord?.deviceName, scannedDevice.name, result.rssi, direct)) return@post
                    foundDevices[address] = scannedDevice
                    // Keeps the connected row marked READY when a new result for it replaces the
                    // entry.
                    if (ready && connectingId == address) discoveries.mark(address, DeviceProtocol.READY)
                    devices = discoveries.snapshot()
                }
            }

            override fun onScanResult(callbackType: Int, result: ScanResult) = receive(result)
            override fun onBatchScanResults(results: MutableList<ScanResult>) = results.forEach(::receive)
            // Only a failure for the current ticket and callback ends the scan and reports the
            // system error code.
            override fun onScanFailed(errorCode: Int) {
                handler.post {
                    if (discoveries.accepts(ticket) && scanCallback === this) {
                        stopScan(false)
                        scanStatus = "扫描失败（$errorCode），请检查权限后重试"
                        status = scanStatus
                    }
                }
            }
        }
        scanHandle = currentScanner
        scanCallback = callback
        try {
            // Without a paired name the scan is filtered by the service UUID. With one it is
            // unfiltered, and name matching is left to the discovery book.
            currentScanner.startScan(
                if (bleName.isEmpty()) listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(service)).build()) else emptyList(),
                ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                callback
            )
            // After 12 seconds the scan is finished unless it was stopped or replaced in the
            // meantime.
            scanTimeout = Runnable {
                if (discoveries.accepts(ticket) && scanCallback === callback) completeScan(ticket)
            }
            handler.postDelayed(scanTimeout!!, 12_000)
        } catch (error: Exception) {
            stopScan(false)
            scanStatus = "无法开始扫描，请检查蓝牙与附近设备权限"
            throw error
        }
    }

    // Runs on the scan timeout. It checks the environment again, since Bluetooth, permissions or
    // location can change during the 12 seconds, then applies the book's decision.
    private fun completeScan(ticket: Long) {
        if (!allowed()) {
            stopScan(false)
            return
        }
        // Any exception while checking, such as a missing location service, counts as not ready.
        fun environmentReady(): Boolean = try {
            val required = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
            val currentAdapter = adapter
            if (currentAdapter?.isEnabled != true) false
            else required.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED } &&
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || context.getSystemService(LocationManager::class.java).let {
                    it.isProviderEnabled(LocationManager.GPS_PROVIDER) || it.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                })
        } catch (e: Exception) {
            false
        }
        if (!environmentReady()) {
            stopScan(false)
            status = "无法开始扫描，请检查蓝牙与附近设备权限"
            scanStatus = status
            return
        }
        // A null decision means the ticket is no longer current, so nothing changes. For the other
        // results the stop keeps the results so the user can still choose.
        when (val decision = discoveries.finish(ticket)) {
            null -> return
            SpeakerScanDecision.None -> {
                stopScan(true)
                status = "未发现兼容音箱，请确认音箱已开机并靠近手机"
                scanStatus = status
            }
            is SpeakerScanDecision.Connect -> {
                stopScan(true)
                choiceRequired = false
                // Connect errors are swallowed here because this runs from a timer and has no
                // caller to throw to.
                devices.firstOrNull { it.id == decision.id }?.let {
                    try {
                        connect(it)
                    } catch (e: Exception) {
                    }
                }
            }
            is SpeakerScanDecision.Choose -> {
                stopScan(true)
                choiceRequired = true
                // The message depends on whether the paired name was seen, telling apart several
                // devices with the same name from several compatible speakers.
                status = if (discoveries.preferredWasSeen)
                    "发现多台同名 BLE 设备，请选择要连接的一台"
                else "发现多台兼容音箱，请选择要连接的一台"
                scanStatus = status
                pickerPresented = true
            }
        }
    }

    // Without preserveSelection the discovery book is stopped, which invalidates its ticket.
    // Scanner fields are cleared before stopScan is called, so a throw from the system cannot
    // leave them set.
    fun stopScan(preserveSelection: Boolean = false) {
        if (!preserveSelection) discoveries.stop()
        scanning = false
        scanTimeout?.let(handler::removeCallbacks)
        scanTimeout = null
        val currentScanner = scanHandle
        val currentCallback = scanCallback
        scanHandle = null
        scanCallback = null
        if (currentScanner != null && currentCallback != null) {
            try {
                currentScanner.stopScan(currentCallback)
            } catch (e: Exception) {
            }
        }
        scanStatus = if (devices.isEmpty()) "搜索已停止，尚未发现兼容音箱" else "搜索完成，共发现 ${devices.size} 台兼容音箱"
    }

    // Requires the row to be selectable, no other connection in progress, and the row present in
    // both the visible list and foundDevices. Only the last check gives the BluetoothDevice to
    // connect to.
    fun connect(row: DiscoveredDevice) {
        if (!canSelect(row.id)) error("请等待搜索完成并选择匹配的音箱")
        if (connecting) error("正在连接音箱，请稍候")
        if (devices.none { it.id == row.id }) error("请重新搜索此音箱")
        val device = foundDevices[row.id] ?: error("请重新搜索此音箱")
        // With a paired name the scan results are kept, so a failed attempt can still be chosen
        // again from the same list.
        stopScan(authorizedBleName.isNotEmpty())
        choiceRequired = false
        // Picking the speaker that is already ready only closes the picker.
        if (ready && address == row.id) {
            pickerPresented = false
            return
        }
        // Any earlier link is torn down first so that only one gatt exists at a time.
        disconnect()
        connectingId = row.id
        mark(row.id, DeviceProtocol.VERIFYING)
        status = "正在连接并验证音箱"
        try {
            // Direct connection over LE transport. gatt is set before the null check so a later
            // failed() sees and clears it.
            val connection = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
            gatt = connection
            if (connection == null) error("无法建立蓝牙连接")
            // The timeout fires only if this same connection is still current and not ready after
            // 15 seconds.
            connectionTimeout = Runnable {
                if (gatt === connection && !ready) failed("连接超时，请靠近设备后重试")
            }
            handler.postDelayed(connectionTimeout!!, 15_000)
        } catch (error: Exception) {
            failed("连接未完成，请重试或使用系统蓝牙设置")
            throw error
        }
    }

    // The policy plan is computed, and connectingId captured, before disconnect() clears the link,
    // so the failed row can still be marked afterwards.
    private fun failed(message: String, protocol: DeviceProtocol = DeviceProtocol.FAILED) {
        val plan = SpeakerScanPolicy.failure(automatic, discoveries.preferredWasSeen, automaticRetries)
        val current = connectingId
        disconnect()
        mark(current, protocol)
        status = message
        if (plan.suppress) {
            selectionSuppressed = true
            automatic = false
            automaticRetry?.let(handler::removeCallbacks)
            automaticRetry = null
        }
        // A retry runs after 1.2 seconds and gives up if automatic mode ended, the user stepped
        // in, a link exists, or a scan is already running.
        if (plan.retry) {
            automaticRetries += 1
            automaticRetry = Runnable {
                if (!automatic || selectionSuppressed || pickerPresented || ready || gatt != null || scanning) return@Runnable
                try {
                    beginScan()
                } catch (e: Exception) {
                }
            }.also { handler.postDelayed(it, 1_200) }
        }
    }

    // Both onMtuChanged and the MTU timeout can call this, and the identity and ready guard make
    // the second call do nothing. A loss of authorization here disconnects instead of becoming
    // ready.
    private fun completeReady(connection: BluetoothGatt) {
        if (gatt !== connection || ready) return
        if (!allowed()) {
            disconnect()
            return
        }
        mtuTimeout?.let(handler::removeCallbacks)
        mtuTimeout = null
        connectionTimeout?.let(handler::removeCallbacks)
        connectionTimeout = null
        ready = true
        mark(connectingId, DeviceProtocol.READY)
        // Stores the verified id in the private preferences under "verified".
        saved.edit().putString("verified", connectingId).apply()
        status = "音箱已连接"
        choiceRequired = false
        pickerPresented = false
        // The music helper starts its probe only after the link is marked ready.
        tfMusic.probe()
    }

    // Each event is posted to the main handler and ignored unless it belongs to the current gatt;
    // loss of authorization disconnects at each step.
    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(connection: BluetoothGatt, connectionStatus: Int, newState: Int) {
            handler.post {
                if (gatt !== connection) return@post
                if (!allowed()) {
                    disconnect()
                    return@post
                }
                // Any non-success status or any state other than connected is treated as a
                // failure, including a normal disconnect.
                if (connectionStatus != BluetoothGatt.GATT_SUCCESS || newState != BluetoothProfile.STATE_CONNECTED) {
                    failed("设备已断开，可重新扫描连接")
                    return@post
                }
                status = "正在验证设备控制协议"
                if (!connection.discoverServices()) failed("无法读取设备服务，请重试")
            }
        }

        override fun onServicesDiscovered(connection: BluetoothGatt, servicesStatus: Int) {
            handler.post {
                if (gatt !== connection) return@post
                if (!allowed()) {
                    disconnect()
                    return@post
                }
                // Lookups run before the status check so the result is decided from one pass; on
                // failure the status message comes first.
                val control = connection.getService(service)
                val notify = control?.getCharacteristic(notify)
                val write = control?.getCharacteristic(write)
                // Client characteristic configuration descriptor
                val configuration = notify?.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"))
                if (servicesStatus != BluetoothGatt.GATT_SUCCESS) {
                    failed("设备服务读取失败，请重试")
                    return@post
                }
                // The notify characteristic must support notify, the write characteristic must
                // support write, and the configuration descriptor must exist; if not, the device
                // is marked INCOMPATIBLE rather than FAILED.
                if (notify == null || write == null || configuration == null ||
                    notify.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY == 0 ||
                    write.properties and BluetoothGattCharacteristic.PROPERTY_WRITE == 0
                ) {
                    failed(
                        "该设备不支持当前音箱控制协议；普通音频配对请使用系统蓝牙设置",
                        DeviceProtocol.INCOMPATIBLE
                    )
                    return@post
                }
                if (!connection.setCharacteristicNotification(notify, true)) {
                    failed("无法订阅设备通知，请重试")
                    return@post
                }
                // From API 33 writeDescriptor takes the value and returns a status code; older
                // APIs need the value set on the descriptor first and return a boolean.
                val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    connection.writeDescriptor(configuration, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) ==
                        BluetoothGatt.GATT_SUCCESS
                } else {
                    configuration.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    connection.writeDescriptor(configuration)
                }
                if (!started) failed("设备通知订阅未开始，请重试")
            }
        }

        override fun onDescriptorWrite(connection: BluetoothGatt, descriptor: BluetoothGattDescriptor, writeStatus: Int) {
            handler.post {
                // Only the notify descriptor write continues the setup; writes for other
                // descriptors are ignored.
                if (gatt !== connection || descriptor.characteristic.uuid != notify) return@post
                if (!allowed()) {
                    disconnect()
                    return@post
                }
                if (writeStatus != BluetoothGatt.GATT_SUCCESS) {
                    failed("设备通知订阅失败，请重试")
                    return@post
                }
                // If the MTU request starts, readiness waits for onMtuChanged or a 1.5 second
                // timeout, whichever comes first. If it does not start, the link is ready at once.
                if (connection.requestMtu(185)) {
                    mtuTimeout = Runnable { completeReady(connection) }
                    handler.postDelayed(mtuTimeout!!, 1_500)
                } else completeReady(connection)
            }
        }

        override fun onMtuChanged(connection: BluetoothGatt, mtu: Int, mtuStatus: Int) {
            // The MTU status is not checked; the callback counts only while the timeout is
            // pending.
            handler.post { if (mtuTimeout != null) completeReady(connection) }
        }

        // Incoming data reaches the music helper only when authorized, on the current link, from
        // the notify characteristic, and after ready.
        override fun onCharacteristicChanged(connection: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            handler.post {
                if (allowed() && gatt === connection && characteristic.uuid == notify && ready) tfMusic.receive(value)
            }
        }

        @Deprecated("Old callback kept for Android versions before API 33")
        override fun onCharacteristicChanged(connection: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // Before API 33 the bytes are copied from the characteristic, since its value can
            // change later. A null value is dropped.
            if (Build.VERSION.SDK_INT < 33) onCharacteristicChanged(connection, characteristic, characteristic.value?.copyOf() ?: return)
        }

        override fun onCharacteristicWrite(connection: BluetoothGatt, characteristic: BluetoothGattCharacteristic, writeStatus: Int) {
            handler.post {
                if (gatt !== connection || characteristic.uuid != write) return@post
                if (!allowed()) {
                    disconnect()
                    return@post
                }
                val success = writeStatus == BluetoothGatt.GATT_SUCCESS
                // The music helper gets the first claim on write completions; if it does not take
                // this one, it finishes a pending direct command.
                if (!tfMusic.onWritten(success) && commandBusy) finishCommand(success)
            }
        }
    }

    // Returns whether the write was started, not whether it was acknowledged. Completion comes
    // later through onCharacteristicWrite. The payload is encoded as US-ASCII.
    internal fun writePayload(payload: String): Boolean {
        if (!allowed()) return false
        val connection = gatt ?: return false
        val characteristic = connection.getService(service)?.getCharacteristic(write) ?: return false
        val bytes = payload.toByteArray(Charsets.US_ASCII)
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                connection.writeCharacteristic(
                    characteristic,
                    bytes,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                ) == BluetoothGatt.GATT_SUCCESS
            } else {
                characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                characteristic.value = bytes
                connection.writeCharacteristic(characteristic)
            }
        } catch (e: SecurityException) {
            false
        }
    }

    // Throws when control is denied, there is no ready link, a command is pending, or the id is
    // unknown. Otherwise it reports through done exactly once.
    fun send(id: String, done: (Boolean) -> Unit = {}) {
        if (!allowed()) error("请连接可用设备")
        if (!ready) error("请先连接音箱")
        if (commandBusy || tfMusic.busy) error("请等待上一条指令完成")
        val action = SpeakerActions.all.firstOrNull { it.id == id } ?: error("不支持此指令")
        val currentGatt = gatt ?: error("音箱已断开")
        commandBusy = true
        commandDone = done
        pendingControl = id
        controlMessage = "正在发送指令"
        // If the music helper takes the command, it calls finishCommand itself and no timeout is
        // armed here.
        if (tfMusic.sendLegacy(action.payload, ::finishCommand)) return
        if (!writePayload(action.payload)) {
            finishCommand(false)
            return
        }
        // If no write callback arrives within 9 seconds on the same link, the command fails and
        // the link is dropped.
        commandTimeout = Runnable {
            if (gatt !== currentGatt || !commandBusy) return@Runnable
            finishCommand(false)
            disconnect()
        }
        handler.postDelayed(commandTimeout!!, 9_000)
    }

    // Id of the command in progress, used by finishCommand to update selectedControls.
    private var pendingControl = ""

    // Clears the timeout and busy flag, then stores the outcome. Only a success changes
    // selectedControls.
    internal fun finishCommand(success: Boolean) {
        commandTimeout?.let(handler::removeCallbacks)
        commandTimeout = null
        commandBusy = false
        controlMessage = if (success) "指令已发送" else "指令发送失败，请重试"
        val completed = pendingControl
        pendingControl = ""
        if (success) {
            // Example: "brightness.high" has group "brightness" and is stored as brightness to
            // brightness.high. "light.next" instead removes the color entry, and groups outside
            // the four listed are not recorded.
            val group = completed
                .substringBefore('.')
            if (completed == "light.next") selectedControls = selectedControls - "color"
            else if (group in setOf("light", "color", "brightness", "eq")) {
                selectedControls = selectedControls + (group to completed)
            }
        }
        // The callback is cleared before it is invoked, so the callback can start another command.
        val finished = commandDone
        commandDone = null
        finished?.invoke(success)
    }

    // Shortcut for the "light.on" action; it throws the same errors as send.
    fun light() = send("light.on")

    // Order matters here: the music state and timers are cleared and any pending command fails
    // before the link fields reset. close() runs in finally so the gatt is released even if
    // disconnect() throws.
    private fun disconnect() {
        tfMusic.reset()
        mtuTimeout?.let(handler::removeCallbacks)
        mtuTimeout = null
        if (commandBusy) finishCommand(false)
        connectionTimeout?.let(handler::removeCallbacks)
        connectionTimeout = null
        val wasReady = ready
        val connection = gatt
        gatt = null
        ready = false
        val id = connectingId
        connectingId = ""
        selectedControls = emptyMap()
        pendingControl = ""
        try {
            connection?.disconnect()
        } finally {
            connection?.close()
        }
        // The book is told which id dropped so its rows can be updated before the list is
        // republished.
        discoveries.disconnected(id)
        devices = discoveries.snapshot()
        status = "未连接音箱"
        // The host is told only when a ready link was lost.
        if (wasReady) onDisconnect()
    }

    // A full shutdown that also suppresses automatic selection until openPicker, scan, or an
    // authorization change lifts it.
    fun close() {
        selectionSuppressed = true
        pickerPresented = false
        choiceRequired = false
        stopAutomatic()
        disconnect()
    }
}
