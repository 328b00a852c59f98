/*
 * Groups one image's raw bytes, MIME type string and decoded Bitmap under an id.
 */
package com.pellato.supersound.nativeapp

import android.graphics.Bitmap

internal data class FeedbackImage(
    val id: String,
    val bytes: ByteArray,
    val mime: String,
    val bitmap: Bitmap
)
