/*
 * Maps app state to starting, holding or cancelling a scan, and cancel conditions are checked
 * before an open picker holds it.
 */
package com.pellato.supersound.nativeapp

object SpeakerScanLifecycle {
  enum class Action { START, HOLD, CANCEL }
  fun action(paired: Boolean, foreground: Boolean, control: Boolean, accountModal: Boolean, picker: Boolean, tab: Int) =
    when {
      !foreground || !control || accountModal -> Action.CANCEL
      picker -> Action.HOLD
      !paired && tab != 0 -> Action.CANCEL
      else -> Action.START
    }
}
