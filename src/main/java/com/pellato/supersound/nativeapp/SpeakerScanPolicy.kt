/*
 * Turns scan results and connection failures into decisions: which scanned devices to connect to
 * or offer, and whether a failure is suppressed or retried.
 */
package com.pellato.supersound.nativeapp

object SpeakerScanPolicy {
  fun failure(automatic: Boolean, preferredWasSeen: Boolean, retries: Int) =
    SpeakerConnectionFailure(preferredWasSeen, automatic && !preferredWasSeen && retries < 3)

  fun decide(
    rows: List<DiscoveredDevice>,
    preferredName: String = "",
    preferredSeen: Set<String> = rows.filter { it.scanName == preferredName }.map { it.id }.toSet(),
  ): SpeakerScanDecision {
    // A non-empty preferred name with seen ids narrows the rows to those ids; otherwise only
    // compatible devices advertising control qualify.
    val selected = if (preferredName.isNotEmpty() && preferredSeen.isNotEmpty()) rows.filter { it.id in preferredSeen }
    else rows.filter { it.advertisedControl && it.protocol != DeviceProtocol.INCOMPATIBLE }
    val ids = selected.map { it.id }.distinct().sorted()
    return when (ids.size) {
      0 -> SpeakerScanDecision.None
      1 -> SpeakerScanDecision.Connect(ids.single())
      else -> SpeakerScanDecision.Choose(ids)
    }
  }
}
