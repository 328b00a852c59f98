/*
 * Holds the permission flags and status texts that a permissions screen is laid out from.
 */
package com.pellato.supersound.nativeapp

data class PermissionsLayoutState(
  val microphoneAllowed: Boolean,
  val bluetoothAllowed: Boolean,
  val locationStatus: String,
  val wakeStatus: String,
  val microphoneHelp: String,
  val aiEnabled: Boolean,
)
