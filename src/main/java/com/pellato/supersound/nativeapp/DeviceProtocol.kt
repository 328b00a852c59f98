/*
 * Lists the stages of checking whether a device supports the control protocol.
 */
package com.pellato.supersound.nativeapp

enum class DeviceProtocol { UNKNOWN, ADVERTISED, VERIFYING, READY, INCOMPATIBLE, FAILED }
