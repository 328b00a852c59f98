/*
 * Device stand-in (not a device): the speaker's BLE control side, under Robolectric's Bluetooth
 * shadows. It turns the phone's Bluetooth on and advertises to the shadow LE scanner (the control
 * service 0000DFB0-… and its name, the grant's bleName, once a second); on each GATT connection it accepts the
 * link and offers that service (notify DFB1 with its 0x2902 descriptor, write DFB2). Each write is
 * answered as the speaker's firmware does: the command echoed, then its frames, then BB3110A
 * (BB31119 when it refuses). It keeps its light, colour, brightness, EQ, power and TF card state
 * so a test can read it, and logs it after each control command. Power off drops the link and stops
 * advertising.
 */
package com.pellato.supersound.standin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset
import java.util.UUID
import org.robolectric.Shadows.shadowOf

object ControlSpeaker {
    /** The bleName the backend stand-in grants for SuperSound S1. */
    const val NAME = "SuperSound-S1"
    const val MAC = "A4:C1:38:0B:22:01"
    private val service = UUID.fromString("0000DFB0-0000-1000-8000-00805F9B34FB")
    private val notify = UUID.fromString("0000DFB1-0000-1000-8000-00805F9B34FB")
    private val write = UUID.fromString("0000DFB2-0000-1000-8000-00805F9B34FB")
    private val configuration = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")

    /** The card's files: name and whether the card stores it in GBK (else UTF-8). */
    val card = (1..23).map { "%02d %s.mp3".format(it, listOf("晨光", "Rain on Roof", "海浪", "Forest Wind", "摇篮曲")[(it - 1) % 5]) to (it % 2 == 1) }

    var powered = true; private set
    var light = false; private set
    var lightMode = 0; private set
    var color = 0; private set
    var brightness = ""; private set
    var eq = 0; private set
    var tfMode = false; private set
    var current = 0; private set
    var playing = false; private set

    private lateinit var handler: Handler
    private var link: BluetoothGatt? = null

    fun install() {
        powered = true; light = false; lightMode = 0; color = 0; brightness = ""; eq = 0
        tfMode = false; current = 0; playing = false; link = null
        if (::handler.isInitialized) handler.removeCallbacks(advertise)
        handler = Handler(Looper.getMainLooper())
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(MAC)
        shadowOf(device).setName(NAME)
        shadowOf(device).setGattConnectionInterceptor { gatt -> handler.post { accept(gatt) } }
        advertising = ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -58, System.nanoTime())
        handler.post(advertise)
    }

    private lateinit var advertising: ScanResult

    /**
     * Once a second while powered, the advertisement reaches every scan it matches. An empty filter
     * list asks for every advertisement, which the shadow scanner's own delivery would skip.
     */
    private val advertise: Runnable = Runnable {
        if (!powered) return@Runnable
        BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner?.let { scanner ->
            shadowOf(scanner).activeScans.forEach { scan ->
                if (scan.scanFilters().isNullOrEmpty() || scan.scanFilters().any { it.matches(advertising) }) {
                    scan.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertising)
                }
            }
        }
        handler.postDelayed(this.advertise, 1_000)
    }

    /** Flags, the complete list of 128-bit services (one), the complete local name. */
    private fun advertisement(): ByteArray {
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putLong(service.leastSignificantBits).putLong(service.mostSignificantBits).array()
        val name = NAME.toByteArray()
        return byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid + byteArrayOf((name.size + 1).toByte(), 0x09) + name
    }

    private fun accept(gatt: BluetoothGatt) {
        if (!powered) return
        val control = BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val notifier = BluetoothGattCharacteristic(notify, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        notifier.addDescriptor(BluetoothGattDescriptor(configuration, BluetoothGattDescriptor.PERMISSION_WRITE))
        // The shadow sets a written value on the characteristic before it reports the write, so
        // that is where the speaker hears each command.
        val commands = object : BluetoothGattCharacteristic(write, PROPERTY_WRITE, PERMISSION_WRITE) {
            override fun setValue(value: ByteArray?): Boolean {
                val command = value?.toString(Charsets.US_ASCII).orEmpty()
                handler.post { answer(gatt, notifier, command) }
                return super.setValue(value)
            }
        }
        control.addCharacteristic(notifier)
        control.addCharacteristic(commands)
        shadowOf(gatt).addDiscoverableService(control)
        shadowOf(gatt).allowCharacteristicNotification(notifier)
        link = gatt
        shadowOf(gatt).notifyConnection(MAC)
    }

    private fun answer(gatt: BluetoothGatt, notifier: BluetoothGattCharacteristic, command: String) {
        if (link !== gatt || !shadowOf(gatt).isConnected) return
        val frames = respond(command)
        // What the speaker visibly does (lights, colour, brightness, EQ, power), for the launcher's user.
        if (!command.startsWith("TF")) Backend.log("$NAME: $command ${if (frames == null) "refused" else "light ${if (light) "on" else "off"}, colour $color, brightness $brightness, EQ $eq, power ${if (powered) "on" else "off"}"}")
        (listOf(command) + (frames ?: emptyList()) + (if (frames == null) "BB31119" else "BB3110A")).forEach {
            shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, notifier, it.toByteArray(Charsets.US_ASCII))
        }
        if (!powered) {
            link = null
            shadowOf(gatt).notifyDisconnection(MAC)
        }
    }

    /** The frames a command gives before its acknowledgement; null when it is refused. */
    private fun respond(command: String): List<String>? {
        val index = command.drop(4).toIntOrNull(16)
        return when {
            command == "TF01" || command == "TF07" -> listOf("TF91" + "1" + hex4(card.size) + hex4(current) + (if (playing) "1" else if (current > 0) "2" else "0"))
            // Out of TF mode the card's files cannot be read or played.
            command.startsWith("TF02") && tfMode && index in 1..card.size -> names(command.substring(4, 8), card[index!! - 1])
            command.startsWith("TF03") && tfMode && index in 1..card.size -> emptyList<String>().also { current = index!!; playing = true }
            // Switching to the card starts its first file.
            command == "TF08" -> emptyList<String>().also { tfMode = true; if (current == 0) current = 1; playing = true }
            command == "BB2175" -> emptyList<String>().also { light = true }
            command == "BB2184" -> emptyList<String>().also { light = true; lightMode += 1 }
            command == "BB2193" -> emptyList<String>().also { light = false }
            command.startsWith("BB230") && index != null -> emptyList<String>().also { color = index }
            command in setOf("BB2209", "BB2205", "BB2202") -> emptyList<String>().also { brightness = mapOf("09" to "bright", "05" to "medium", "02" to "dim").getValue(command.takeLast(2)) }
            command.startsWith("A502271") && command.last() in '1'..'6' -> emptyList<String>().also { eq = command.last().digitToInt() }
            command == "BB2220" -> emptyList<String>().also { powered = false; light = false; playing = false }
            else -> null
        }
    }

    /** A file name in parts of up to 16 bytes: TF92, the index, part, parts, byte count, encoding flag, hex bytes. */
    private fun names(index: String, file: Pair<String, Boolean>): List<String> {
        val bytes = file.first.toByteArray(if (file.second) Charset.forName("GBK") else Charsets.UTF_8)
        val parts = bytes.toList().chunked(16)
        return parts.mapIndexed { part, chunk ->
            "TF92" + index + hex2(part + 1) + hex2(parts.size) + hex2(chunk.size) + (if (file.second) "1" else "0") + chunk.joinToString("") { "%02X".format(it) }
        }
    }

    private fun hex2(value: Int) = "%02X".format(value)
    private fun hex4(value: Int) = "%04X".format(value)
}
