/*
 * Screens that BluetoothConnectionPolicy.destination chooses between for a connect request.
 */
package com.pellato.supersound.nativeapp

enum class BluetoothConnectionDestination {
    REQUEST_PERMISSION, APP_PERMISSIONS, BLUETOOTH_DEVICES
}
