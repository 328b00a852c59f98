/*
 * Chooses where a Bluetooth connect request leads and which system settings actions to try.
 */
package com.pellato.supersound.nativeapp

object BluetoothConnectionPolicy {
    // 已请求过且不再显示理由时，跳转到应用权限设置。
    fun destination(granted: Boolean, requestedBefore: Boolean, rationale: Boolean, connected: Boolean = false): BluetoothConnectionDestination = when {
        // A connected device always goes to the device list, even without the permission.
        !granted && !connected && requestedBefore && !rationale -> BluetoothConnectionDestination.APP_PERMISSIONS
        !granted && !connected -> BluetoothConnectionDestination.REQUEST_PERMISSION
        else -> BluetoothConnectionDestination.BLUETOOTH_DEVICES
    }

    /**
     * Settings action strings in order; unconnected devices get pairing settings first.
     */
    fun settingsActions(connected: Boolean): List<String> = if (connected) listOf("android.settings.BLUETOOTH_SETTINGS")
        else listOf("android.settings.BLUETOOTH_PAIRING_SETTINGS", "android.settings.BLUETOOTH_SETTINGS")
}
