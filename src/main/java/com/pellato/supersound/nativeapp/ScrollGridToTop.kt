/*
 * Jumps the grid to its first item without animation, and must be called from a coroutine.
 */
package com.pellato.supersound.nativeapp

import androidx.compose.foundation.lazy.grid.LazyGridState

internal class ScrollGridToTop(private val grid: LazyGridState) {
    suspend operator fun invoke() {
        grid.scrollToItem(0)
    }
}
