/*
 * Moves the tab selection from 2 back to 0 when the grant lacks ai.
 */
package com.pellato.supersound.nativeapp

import androidx.compose.runtime.MutableIntState

internal suspend fun tabResetEffect(
    grant: SpeakerGrant,
    tab: MutableIntState,
) {
    if (!grant.ai && tab.intValue == 2) {
        tab.intValue = 0
    }
}
