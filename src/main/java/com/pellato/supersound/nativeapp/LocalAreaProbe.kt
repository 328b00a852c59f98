/*
 * Renders a screen whose status, message and area texts carry test tags. One button asks the
 * caller's permission function and then LocalArea for the current area, and a text field lets the
 * user enter an area that AssistantArea parses instead. Each location request takes a new epoch
 * number, and every callback goes through current(), so results from a stopped screen or a newer
 * request are dropped. Stopping the lifecycle or leaving composition bumps the epoch and cancels
 * LocalArea.
 */
package com.pellato.supersound.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

internal val useCurrentLocationLabel: @Composable RowScope.() -> Unit =
    @Composable {
        Text("Use current location")
    }

internal val searchThisAreaLabel: @Composable RowScope.() -> Unit =
    @Composable {
        Text("Search this area")
    }

@Composable
fun LocalAreaProbe(permission: (granted: () -> Unit, denied: () -> Unit) -> Unit) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Remembered once so cancel() and request() act on the same LocalArea instance for the life of
    // the composition.
    val location = remember { LocalArea(context) }
    val active = remember { mutableStateOf(true) }
    val epoch = remember { mutableLongStateOf(0L) }
    // Takes IDLE, LOCATING, LOCATION_OK, LOCATION_UNAVAILABLE, MANUAL_OK or INVALID_AREA.
    val status = remember { mutableStateOf("IDLE") }
    val result = remember { mutableStateOf("") }
    val area = remember { mutableStateOf("") }
    val manual = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // A callback is stale once the screen stopped or a newer request was started.
    fun current(value: Long) = active.value && epoch.longValue == value
    // Stale failures are ignored, so a late error cannot overwrite a newer request's status or
    // clear its busy flag.
    fun fail(value: Long, message: String) {
        if (!current(value)) return
        status.value = "LOCATION_UNAVAILABLE"
        result.value = message
        busy.value = false
    }
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                active.value = false
                epoch.longValue++
                location.cancel()
                busy.value = false
            } else if (event == Lifecycle.Event.ON_START) active.value = true
        }
        lifecycle.addObserver(observer)
        // Same invalidation as ON_STOP, plus detaching the observer so it does not outlive the
        // composition.
        onDispose {
            active.value = false
            epoch.longValue++
            location.cancel()
            lifecycle.removeObserver(observer)
        }
    }
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text(status.value, Modifier.testTag("location.probe.result"))
            Text(result.value, Modifier.testTag("location.probe.status"))
            Text(area.value, Modifier.testTag("location.probe.area"))
            if (busy.value) CircularProgressIndicator(Modifier.testTag("assistant.location.progress"))
            Button({
                // Pre-increment gives this request its own number. Example: epoch 2 becomes value
                // 3. A stop then moves epoch to 4, so every later callback carrying 3 fails
                // current().
                val value = ++epoch.longValue
                busy.value = true
                status.value = "LOCATING"
                result.value = ""
                permission({
                    if (!current(value)) return@permission
                    // valid lets LocalArea check mid-flight whether its result is still wanted.
                    // done and error also recheck before writing state.
                    location.request(
                        valid = { current(value) },
                        done = {
                            if (!current(value)) return@request
                            area.value = it.label
                            status.value = "LOCATION_OK"
                            busy.value = false
                        },
                        error = { fail(value, it) },
                    )
                }, {
                    fail(value, "定位未允许，可手动输入城市继续")
                })
            }, Modifier.testTag("assistant.location.request"), enabled = !busy.value) { Text("请求辅助天气定位") }
            OutlinedTextField(manual.value, { manual.value = it }, Modifier.testTag("assistant.location.input"), enabled = !busy.value)
            // Runs synchronously without touching epoch or busy. Any exception from AssistantArea
            // or its label sets INVALID_AREA and leaves the previous area text in place.
            Button({
                try {
                    area.value = AssistantArea(manual.value).label
                    status.value = "MANUAL_OK"
                } catch (e: Exception) {
                    status.value = "INVALID_AREA"
                }
            }, Modifier.testTag("assistant.location.search"), enabled = !busy.value && manual.value.isNotBlank()) { Text("搜索") }
        }
    }
}
