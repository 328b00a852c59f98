/*
 * Builds a JSON-array string identifying who a speaker grant belongs to. Any change to these five
 * values gives a different owner.
 */
package com.pellato.supersound.nativeapp

import org.json.JSONArray

object SpeakerAccessIdentity {
    fun owner(base: String, account: String, snapshot: AudioSpeakerSnapshot): String =
        JSONArray(listOf(base, account, snapshot.connected, snapshot.name, snapshot.mac)).toString()
}
