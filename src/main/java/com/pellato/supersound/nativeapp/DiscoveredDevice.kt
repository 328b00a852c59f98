/*
 * Describes one scanned Bluetooth device and derives display strings from its raw scan fields.
 */
package com.pellato.supersound.nativeapp

data class DiscoveredDevice(
    val id: String,
    val advertisedName: String?,
    val cachedName: String?,
    val rssi: Int,
    val advertisedControl: Boolean,
    val protocol: DeviceProtocol,
) {
    /**
     * A blank advertised name still wins over the cached name, so name then shows the placeholder.
     */
    val scanName: String get() = advertisedName ?: cachedName.orEmpty()

    val name: String get() = scanName.ifBlank { "未命名蓝牙设备" }

    /**
     * Readings outside -126..20 count as unknown.
     */
    val signalLabel: String
        get() = if (rssi in -126..20) "$rssi dBm" else "信号未知"

    /**
     * For example, AA:BB:CC:DD:EE:FF becomes CCDDEEFF.
     */
    val shortId: String
        get() = id.replace(":", "").takeLast(8)

    val protocolLabel: String
        get() = when (protocol) {
            DeviceProtocol.UNKNOWN -> "协议未知 · 连接后验证"
            DeviceProtocol.ADVERTISED -> "广播含控制服务 · 尚待连接验证"
            DeviceProtocol.VERIFYING -> "正在连接并验证协议"
            DeviceProtocol.READY -> "控制协议已验证 · 已连接"
            DeviceProtocol.INCOMPATIBLE -> "已验证：不支持当前音箱控制协议"
            DeviceProtocol.FAILED -> "连接未完成 · 可重试"
        }
}
