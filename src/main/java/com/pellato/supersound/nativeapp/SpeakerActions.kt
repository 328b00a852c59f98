/*
 * Fixed catalogue of speaker actions, each built from an id, a label and a code string, grouped by
 * light, color, brightness, equalizer and power, then joined into one list.
 */
package com.pellato.supersound.nativeapp

object SpeakerActions {
  val lights = listOf(
    SpeakerAction("light.on", "开灯", "BB2175"),
    SpeakerAction("light.next", "切换灯光", "BB2184"),
    SpeakerAction("light.off", "关灯", "BB2193"),
  )
  val colors = listOf("红", "蓝", "绿", "紫", "青", "黄", "白").mapIndexed { index, label ->
    SpeakerAction("color.${index + 1}", label, "BB230${index + 1}")
  }
  val brightness = listOf(
    SpeakerAction("brightness.bright", "亮", "BB2209"),
    SpeakerAction("brightness.medium", "中", "BB2205"),
    SpeakerAction("brightness.dim", "暗", "BB2202"),
  )
  val presets = listOf("standard", "pop", "soft", "bass", "rock", "classical")
  /**
   * Labels pair with presets by position, so index 3 yields eq.bass and code A5022714.
   */
  val equalizers = listOf("标准", "流行", "柔和", "重低音", "摇滚", "古典").mapIndexed { index, label ->
    SpeakerAction("eq.${presets[index]}", label, "A502271${index + 1}")
  }
  val off = SpeakerAction("power.off", "关闭音箱", "BB2220")
  val all = lights + colors + brightness + equalizers + off
}
