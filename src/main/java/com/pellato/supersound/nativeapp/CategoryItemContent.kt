/*
 * Renders one tab of a horizontal lazy category row. The label at index is looked up in items, and
 * tapping the tab writes that label into the shared category state. Every tab reads the same state
 * to pick its text color, its weight and whether its underline shows, so one tap recomposes all
 * tabs and only the selected one is highlighted.
 */
package com.pellato.supersound.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * items holds the tab labels, and category holds the currently selected label as raw text.
 */
internal class CategoryItemContent(
    private val items: List<String>,
    private val category: MutableState<String>,
) {

    /**
     * scope is unused, and index must lie inside items or the lookup throws
     * IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val label = items[index]
        // clickable comes before padding, so the horizontal padding is part of the touch target,
        // and fillMaxHeight extends that target to the row's full height.
        Column(
            Modifier
                .fillMaxHeight()
                .clickable { category.value = label }
                .padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // Long category names are shown with a shorter tab label.
            val displayLabel = when (label) {
                "动物与胎音" -> "动物"
                "脑波与摇篮曲" -> "脑波"
                else -> label
            }
            Text(
                text = tr(displayLabel),
                modifier = Modifier.semantics { categoryItem = label },
                color = if (category.value == label) {
                    // Selection is plain string equality, so duplicate labels in items would all
                    // highlight together.
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                fontSize = 14.sp,
                fontWeight = if (category.value == label) FontWeight.Medium else FontWeight.Normal,
                lineHeight = 20.sp,
            )
            Spacer(Modifier.height(10.dp))
            // The 20×2 dp bar is always laid out and is only made transparent when unselected, so
            // tab heights stay equal as the selection moves.
            Box(
                Modifier
                    .width(20.dp)
                    .height(2.dp)
                    .background(
                        if (category.value == label) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            Color.Transparent
                        }
                    )
            )
        }
    }
}

/** The category a tab selects, readable in the semantics tree (tests, accessibility tools). */
val CategoryItemKey = SemanticsPropertyKey<String>("CategoryItem")
/**
 * Delegating to the key lets a semantics block assign categoryItem directly, as the Text above
 * does.
 */
var SemanticsPropertyReceiver.categoryItem by CategoryItemKey
