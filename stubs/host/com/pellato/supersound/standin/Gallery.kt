/*
 * Device stand-in (not the system's photo picker): the phone's gallery under Robolectric. It
 * serves files as content:// Uris with their type, as the media provider does, and answers the
 * app's open "pick an image" request (ACTION_GET_CONTENT) with one of them, as the user's choice in
 * the system picker would. The bytes are handed to Robolectric's content resolver as a stream,
 * since a real file descriptor (openFile) needs reflection the JVM here refuses.
 */
package com.pellato.supersound.standin

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import java.io.File
import java.net.URLConnection
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class Gallery : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = URLConnection.guessContentTypeFromName(uri.path)
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    companion object {
        /** Answers the activity's open GET_CONTENT request with this file; false when none is open. */
        fun pick(activity: Activity, file: File): Boolean {
            val request = shadowOf(activity).nextStartedActivityForResult?.takeIf { it.intent.action == Intent.ACTION_GET_CONTENT } ?: return false
            Robolectric.setupContentProvider(Gallery::class.java, "media")
            val uri = Uri.Builder().scheme("content").authority("media").path(file.absolutePath).build()
            shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
            return true
        }
    }
}
