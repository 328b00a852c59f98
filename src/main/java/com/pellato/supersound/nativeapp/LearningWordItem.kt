/*
 * Renders one word from a fixed list as a small tinted text button inside a lazy list. Tapping the
 * button asks the learning model to look that word up. Item is an extension on LazyItemScope, so
 * it can only be called from within a lazy list item.
 */
package com.pellato.supersound.nativeapp

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class LearningWordItem(
    private val items: List<String>,
    private val model: Learning
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // The index must be within items, or the list access throws.
        val word = items[index]
        TextButton(
            onClick = { model.lookup(word) },
            shape = RoundedCornerShape(9.dp),
            colors = ButtonDefaults.textButtonColors(
                containerColor = MaterialTheme.colorScheme.primary.copy(
                    alpha = .08f
                )
            ),
            contentPadding = PaddingValues(horizontal = 9.dp, vertical = 6.dp)
        ) { Text(word, fontSize = 12.sp) }
    }
}
