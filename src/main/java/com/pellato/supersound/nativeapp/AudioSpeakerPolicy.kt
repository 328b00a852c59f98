package com.pellato.supersound.nativeapp

import android.media.AudioDeviceInfo
import java.util.Locale

object AudioSpeakerPolicy {
    val bluetoothTypes = setOf(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLE_SPEAKER, AudioDeviceInfo.TYPE_BLE_HEADSET)

    /**
     * Upper-case, colon-separated MAC ("a4-c1-38-0b-11-2f" gives "A4:C1:38:0B:11:2F"). Anything
     * that is not six hex pairs, and the placeholder 02:00:00:00:00:00 Android reports when the
     * real address is withheld, gives "".
     */
    fun mac(raw: String?): String {
        val value = raw.orEmpty().trim().replace('-', ':').uppercase(Locale.ROOT)
        return if (value.matches(Regex("([0-9A-F]{2}:){5}[0-9A-F]{2}")) && value != "02:00:00:00:00:00") value else ""
    }
}
