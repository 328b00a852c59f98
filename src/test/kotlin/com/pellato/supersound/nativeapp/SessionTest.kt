/*
 * Builds an Api directly after AndroidKeyStoreStandIn.install and Backend.start, and signs it in
 * with a token the backend never issued. It checks that the first request clears the token, calls
 * onInvalidSession exactly once and leaves nothing stored for the next start.
 */
package com.pellato.supersound.nativeapp

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.pellato.supersound.standin.AndroidKeyStoreStandIn
import com.pellato.supersound.standin.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @Test
    fun aRejectedTokenClearsTheSessionAndAsksToSignIn() {
        AndroidKeyStoreStandIn.install()
        Backend.start()
        val api = Api(ApplicationProvider.getApplicationContext())
        var signIn = 0
        api.onInvalidSession = { signIn++ }
        api.authenticated("a-token-the-server-never-gave")
        api.run({ api.request("/me") }, {}, {})
        // Pumps the looper for up to about five seconds, stopping early once the token is cleared.
        repeat(100) { if (api.token.isNotEmpty()) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() } }
        assertEquals("", api.token)
        assertEquals(1, signIn)
        // The cleared session is not read back on the next start.
        assertTrue(SessionStore(ApplicationProvider.getApplicationContext()).read(api.base).isEmpty())
    }
}
