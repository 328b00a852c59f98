/*
 * Runs one device scan at a time. begin starts a session and returns an epoch ticket. update
 * merges each scan result into per-id rows, but only while that ticket is still current. finish
 * asks SpeakerScanPolicy for a decision, closes the session and records which ids the decision
 * allows. stop and begin both bump the epoch, so late results that carry an older ticket are
 * dropped. The incompatible set is never cleared here, so it outlives sessions.
 */
package com.pellato.supersound.nativeapp

/** One discovery session. Results from older sessions cannot mutate it. */
internal class DiscoveryBook {
    private var active = false
    private var epoch = 0L
    private val rows = linkedMapOf<String, DiscoveredDevice>()
    private val incompatible = mutableSetOf<String>()
    private var preferredName = ""
    private val preferredSeen = mutableSetOf<String>()
    /**
     * Stays empty while a scan runs and is filled only by finish, so permits is false until a
     * session ends with a decision.
     */
    private var selectedIds = emptySet<String>()

    val preferredWasSeen: Boolean
        get() = preferredName.isNotEmpty() && preferredSeen.isNotEmpty()

    val selectionReady: Boolean
        get() = !active && selectedIds.isNotEmpty()

    fun permits(id: String): Boolean = !active && id in selectedIds

    fun begin(preferred: String = ""): Long {
        epoch += 1
        active = true
        preferredName = preferred
        rows.clear()
        preferredSeen.clear()
        selectedIds = emptySet()
        return epoch
    }

    fun stop() {
        epoch += 1
        active = false
        selectedIds = emptySet()
    }

    fun accepts(ticket: Long): Boolean = active && ticket == epoch

    fun update(
        ticket: Long,
        id: String,
        advertisedName: String?,
        cachedName: String?,
        rssi: Int,
        advertisedControl: Boolean
    ): Boolean {
        if (!accepts(ticket) || id.isBlank()) return false
        // With no preferred name, known-incompatible ids are skipped. With one, they are still
        // stored as INCOMPATIBLE so a name match can be seen.
        if (preferredName.isEmpty() && id in incompatible) return false
        val previous = rows[id]
        // The control flag is sticky: once any result advertised it, later results without it keep
        // it.
        val control = advertisedControl || previous?.advertisedControl == true
        if (preferredName.isEmpty() && !control) return false
        // A protocol set through mark, such as READY, survives new results. UNKNOWN and ADVERTISED
        // are recomputed from the control flag.
        val protocol = when (id) {
            in incompatible -> DeviceProtocol.INCOMPATIBLE
            else -> previous?.protocol?.takeUnless { it == DeviceProtocol.UNKNOWN || it == DeviceProtocol.ADVERTISED }
                ?: if (control) DeviceProtocol.ADVERTISED else DeviceProtocol.UNKNOWN
        }
        val device = DiscoveredDevice(
            id = id,
            advertisedName = advertisedName ?: previous?.advertisedName,
            cachedName = cachedName ?: previous?.cachedName,
            rssi = rssi,
            advertisedControl = control,
            protocol = protocol
        )
        rows[id] = device
        if (preferredName.isNotEmpty() && device.scanName == preferredName) preferredSeen += id
        return true
    }

    fun mark(id: String, protocol: DeviceProtocol) {
        if (protocol == DeviceProtocol.INCOMPATIBLE) incompatible += id
        rows[id]?.let { rows[id] = it.copy(protocol = protocol) }
    }

    fun disconnected(id: String) {
        // Only READY and VERIFYING drop back to ADVERTISED. Other states are left as they are.
        if (rows[id]?.protocol in listOf(DeviceProtocol.READY, DeviceProtocol.VERIFYING)) {
            mark(id, DeviceProtocol.ADVERTISED)
        }
    }

    /**
     * Once the preferred name has matched, only the matching rows are listed. Otherwise the list
     * holds rows that advertise control and are not incompatible.
     */
    fun snapshot(): List<DiscoveredDevice> = if (preferredName.isNotEmpty() && preferredSeen.isNotEmpty()) {
        rows.values.filter { it.id in preferredSeen }
    } else {
        rows.values.filter { it.advertisedControl && it.protocol != DeviceProtocol.INCOMPATIBLE }
    }

    fun finish(ticket: Long): SpeakerScanDecision? {
        if (!accepts(ticket)) return null
        val decision = SpeakerScanPolicy.decide(rows.values.toList(), preferredName, preferredSeen)
        // stop bumps the epoch and clears selectedIds, so the selection must be assigned after it.
        stop()
        selectedIds = when (decision) {
            is SpeakerScanDecision.Connect -> setOf(decision.id)
            is SpeakerScanDecision.Choose -> decision.ids.toSet()
            SpeakerScanDecision.None -> emptySet()
        }
        return decision
    }
}
