/*
 * Semantics block that sets an element's accessibility content description to tr applied to name.
 */
package com.pellato.supersound.nativeapp

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal class ContentDescriptionSetter(
    private val name: String,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = tr(name)
    }
}
