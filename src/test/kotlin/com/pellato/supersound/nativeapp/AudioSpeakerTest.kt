/*
 * Tests AudioSpeaker, which follows the system's connected audio device between start and stop,
 * and AudioSpeakerPolicy.mac, which normalises device addresses. Connection changes made through
 * ConnectedAudioSpeaker reach the speaker through the main looper, so each one is followed by
 * idleMainLooper before state is read.
 */
package com.pellato.supersound.nativeapp

import androidx.test.core.app.ApplicationProvider
import com.pellato.supersound.standin.ConnectedAudioSpeaker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AudioSpeakerTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val api = Api(context)
    /**
     * Built from its own Api and AudioCoordinator, without NativeRuntime or an activity.
     */
    private val speaker = AudioSpeaker(context, AudioCoordinator(context, api))

    @Test
    fun reportsTheConnectedSpeakerUntilItDisconnects() {
        var changes = 0
        speaker.setOnChanged { changes++ }
        speaker.start()
        assertFalse(speaker.connected)
        ConnectedAudioSpeaker.connect(context, "Bedroom S1", "a4-c1-38-0b-11-2f")
        ShadowLooper.idleMainLooper()
        assertTrue(speaker.connected)
        assertEquals("Bedroom S1", speaker.name)
        // The lower-case, dash-separated address comes out upper-case and colon-separated, and it
        // also becomes the snapshot's identity.
        assertEquals("A4:C1:38:0B:11:2F", speaker.mac)
        assertEquals("A4:C1:38:0B:11:2F", speaker.snapshot.identity)
        ConnectedAudioSpeaker.disconnect(context)
        ShadowLooper.idleMainLooper()
        assertFalse(speaker.connected)
        assertEquals("", speaker.snapshot.identity)
        // One change for the connect and one for the disconnect; start with nothing connected
        // added none.
        assertEquals(2, changes)
    }

    @Test
    fun stoppedItNoLongerFollowsTheSystem() {
        speaker.start()
        speaker.stop()
        ConnectedAudioSpeaker.connect(context)
        ShadowLooper.idleMainLooper()
        assertFalse(speaker.connected)
        // Disconnects so no connected device is left behind for later tests.
        ConnectedAudioSpeaker.disconnect(context)
    }

    @Test
    fun macIsNormalisedAndWithheldAddressesAreDropped() {
        assertEquals("A4:C1:38:0B:11:2F", AudioSpeakerPolicy.mac(" a4:c1:38:0b:11:2f "))
        // This address is dropped as withheld.
        assertEquals("", AudioSpeakerPolicy.mac("02:00:00:00:00:00"))
        // Five octets are too few, so the address becomes empty.
        assertEquals("", AudioSpeakerPolicy.mac("A4:C1:38:0B:11"))
        assertEquals("", AudioSpeakerPolicy.mac(null))
    }
}
