/*
 * Outcome of a scan: connect to one id, choose among several, or none.
 */
package com.pellato.supersound.nativeapp

sealed class SpeakerScanDecision {
  data class Connect(val id: String) : SpeakerScanDecision()
  data class Choose(val ids: List<String>) : SpeakerScanDecision()
  object None : SpeakerScanDecision()
}
