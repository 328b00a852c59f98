/*
 * Click handler that selects a fixed category by writing name into category.
 */
package com.pellato.supersound.nativeapp

import androidx.compose.runtime.MutableState

private class SetCategoryAction(
    private val name: String,
    private val category: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        category.value = name
    }
}
