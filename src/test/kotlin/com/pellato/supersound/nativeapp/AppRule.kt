package com.pellato.supersound.nativeapp

import android.app.Application
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pellato.supersound.standin.StandIns
import org.json.JSONObject
import org.junit.rules.ExternalResource

/**
 * Starts the stand-ins and MainActivity for one test. NativeRuntime keeps the app's parts for the
 * life of the process; a test starts as a new process would, so they are dropped first.
 */
class AppRule(private val speakerConnected: Boolean = true) : ExternalResource() {
    val context: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var scenario: ActivityScenario<MainActivity>
    val api: Api get() = NativeRuntime.api

    override fun before() {
        StandIns.start(context, speakerConnected)
        listOf("api", "audio", "audioSpeaker", "speakerMonitor").forEach { name ->
            NativeRuntime::class.java.getDeclaredField(name).apply { isAccessible = true }.set(NativeRuntime, null)
        }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    override fun after() = scenario.close()

    /** An account made on the backend stand-in, as if registered earlier. */
    fun account(email: String, password: String = "correct horse 1") =
        api.request("/auth/register", "POST", JSONObject().put("email", email).put("password", password).put("displayName", email.substringBefore('@')).put("locale", "zh-Hans")) as JSONObject
}
