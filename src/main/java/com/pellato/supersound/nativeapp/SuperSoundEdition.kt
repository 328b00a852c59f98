/*
 * Edition switches: overseas builds drop the practice tab and music browsing, and show only sleep
 * favorites and the sleep catalog.
 */
package com.pellato.supersound.nativeapp

object SuperSoundEdition {
  val musicBrowsingEnabled get() = false

  /**
   * Tab ids stay fixed, so the overseas list skips id 2 rather than renumbering.
   */
  fun navigationTabs(overseas: Boolean = true) = if (overseas) {
    listOf(0 to "首页", 1 to "睡眠", 3 to "我的")
  } else {
    listOf(0 to "首页", 1 to "睡眠", 2 to "练习", 3 to "我的")
  }

  fun canBrowseMusic(authorized: Boolean, overseas: Boolean = true) =
    !overseas && authorized

  fun usesSleepCatalog(authorized: Boolean, musicSelected: Boolean, overseas: Boolean = true) =
    !canBrowseMusic(authorized, overseas) || !musicSelected

  fun visibleFavorites(rows: List<Track>, overseas: Boolean = true) =
    if (overseas) rows.filter { it.kind == PlaybackKind.SLEEP } else rows

  fun canUseAiMusic(authorized: Boolean) = authorized
}
