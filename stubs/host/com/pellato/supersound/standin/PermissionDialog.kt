/*
 * Device stand-in (not a device): the system's permission dialog, answered by the phone's owner,
 * who allows what the app asks for. Robolectric records an activity's permission request and shows
 * nothing; this grants the permissions and hands the activity the system's answer.
 */
package com.pellato.supersound.standin

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

object PermissionDialog {
    private var answered: ShadowActivity.PermissionsRequest? = null

    /** Answers the activity's latest request once; true when there was one to answer. */
    fun answer(activity: Activity): Boolean {
        val request = shadowOf(activity).lastRequestedPermission ?: return false
        if (request === answered) return false
        answered = request
        shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        println("[stand-in] permission dialog: allowed ${request.requestedPermissions.joinToString()}")
        // The answer arrives where the system's does (Activity.dispatchRequestPermissionsResult), which
        // also ends the request: an activity still asking refuses its next request at once.
        val answer = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        ReflectionHelpers.callInstanceMethod<Unit>(Activity::class.java, activity, "dispatchRequestPermissionsResult",
            ClassParameter.from(Int::class.javaPrimitiveType, request.requestCode), ClassParameter.from(Intent::class.java, answer))
        return true
    }
}
