/*
 * Shows a full-screen feedback dialog where a user with a token writes up to 300 characters, adds
 * up to three screenshots and an optional contact, then posts them to /feedback. Each picked image
 * goes through readBitmap, which reads at most 5 MB and checks MIME type and pixel count. It then
 * keeps a small preview bitmap plus JPEG bytes of at most 256 KB, and submitFeedback
 * Base64-encodes those bytes into the request. Form state is keyed on a session string from
 * api.base and api.epoch, so a change of either starts a fresh form. Async callbacks check that
 * string and an active flag before touching state.
 */
package com.pellato.supersound.nativeapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun FeedbackScreen(api: Api, close: () -> Unit) {
    val context = LocalContext.current
    // Key for all per-form state below. If api.base or api.epoch changes while the dialog is open,
    // each remember(session) value is recreated empty, and pending callbacks see a mismatch and do
    // nothing.
    val session = "${api.base}|${api.epoch}"
    var content by remember(session) { mutableStateOf("") }
    var error by remember(session) { mutableStateOf("") }
    var images by remember(session) { mutableStateOf(listOf<FeedbackImage>()) }
    var contact by remember(session) { mutableStateOf("") }
    var submitting by remember(session) { mutableStateOf(false) }
    var success by remember(session) { mutableStateOf(false) }
    // Sent as the request's requestId. reset() replaces it on every edit and a success replaces it
    // too. A retry of an unchanged form after a failure therefore reuses the same id.
    var requestId by remember(session) { mutableStateOf(UUID.randomUUID().toString()) }
    // Not keyed on session and set false only on dispose, so picker and network callbacks arriving
    // after the dialog left composition are ignored.
    val active = remember { mutableStateOf(true) }
    // Records the session at the moment the picker is launched. readBitmap drops the result if the
    // session changed while the system picker was open.
    var pickerSession by remember { mutableStateOf("") }
    DisposableEffect(Unit) { onDispose { active.value = false } }
    // Closes immediately when there is no token, both on entry and after any session change.
    LaunchedEffect(session) { if (api.token.isBlank()) close() }

    // Clearing success here is what re-enables the submit button after a successful send, since
    // canSubmit requires !success.
    fun reset() { requestId = UUID.randomUUID().toString(); success = false; error = "" }
    fun readBitmap(uri: Uri) {
        // Drops the pick if the dialog is gone, the session changed, a submission is running, or
        // three images are already attached.
        if (!active.value || pickerSession != session || submitting || images.size >= 3) return
        // Every failure below, from the stream, require or decoding, lands in the one catch, and
        // its message becomes the error text.
        try {
            // A null stream from the resolver gives the read failure message. An oversized file
            // fails inside readBytesLimited with the 5 MB message before it is fully read.
            val encoded = context.contentResolver.openInputStream(uri)?.use { it.readBytesLimited(5 * 1024 * 1024) } ?: throw IllegalStateException("图片无法读取")
            val mime = context.contentResolver.getType(uri).orEmpty()
            // The type comes from the content resolver, not from the bytes. A null type becomes an
            // empty string and is rejected.
            require(mime in listOf("image/jpeg", "image/png", "image/webp")) { "请选择 JPG、PNG 或 WebP 图片" }
            // inJustDecodeBounds fills only outWidth and outHeight without allocating pixels.
            // Bytes that are not a decodable image leave them non-positive and fail the check
            // below.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(encoded, 0, encoded.size, bounds)
            // The product is taken as Long so large dimensions cannot overflow Int. Example:
            // 8000×5000 is exactly 40,000,000 and passes, while 8000×5001 fails.
            require(bounds.outWidth > 0 && bounds.outHeight > 0 && bounds.outWidth.toLong() * bounds.outHeight <= 40_000_000) { "图片尺寸过大或格式无效" }
            // Targets about 256 px on the longer side for the thumbnail. Example: a 4000×3000
            // image gives 4000/256 = 15, which BitmapFactory rounds down to the power of two 8,
            // decoding at 500×375.
            val previewOptions = BitmapFactory.Options().apply { inSampleSize = maxOf(1, maxOf(bounds.outWidth, bounds.outHeight) / 256) }
            val preview = BitmapFactory.decodeByteArray(encoded, 0, encoded.size, previewOptions) ?: throw IllegalStateException("图片无法读取")
            // Caps the upload decode near 2048 px. Example: 4000/2048 = 1 keeps full size, while
            // 5000/2048 = 2 halves each side to 2500 px.
            val optimizedOptions = BitmapFactory.Options().apply { inSampleSize = maxOf(1, maxOf(bounds.outWidth, bounds.outHeight) / 2048) }
            val optimized = BitmapFactory.decodeByteArray(encoded, 0, encoded.size, optimizedOptions) ?: throw IllegalStateException("图片无法读取")
            val output = ByteArrayOutputStream()
            // Tries JPEG quality 85, 75, 65, 55, 45, 35, 25 and 15 in turn, resetting the buffer
            // each pass. It stops at the first result of at most 256 KB, or after quality 15
            // leaves quality at 5.
            var quality = 85
            do {
                output.reset()
                optimized.compress(Bitmap.CompressFormat.JPEG, quality, output)
                quality -= 10
            } while (output.size() > 256 * 1024 && quality >= 15)
            // Only the large decode is recycled. The preview bitmap stays alive because the
            // thumbnail row draws it.
            optimized.recycle()
            require(output.size() <= 256 * 1024) { "图片内容过大，请选择较小的截图" }
            // Every stored attachment is JPEG whatever the source type. The random id is what the
            // remove button matches on.
            images = images + FeedbackImage(UUID.randomUUID().toString(), output.toByteArray(), "image/jpeg", preview)
            reset()
        } catch (failed: Exception) { error = failed.message ?: "图片无法读取" }
    }
    // GetContent delivers null when the user cancels, in which case nothing happens.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { readBitmap(it ?: return@rememberLauncherForActivityResult) }

    // Neither a dismiss gesture nor the back button can close the dialog while a submission is
    // running.
    Dialog(onDismissRequest = { if (!submitting) close() }, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        DialogChrome()
        val c = MaterialTheme.colorScheme
        Surface(Modifier.fillMaxSize(), color = accountBackground()) {
            Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Box(Modifier.fillMaxWidth().height(48.dp), contentAlignment = Alignment.TopStart) {
                    Text(tr("意见反馈"), color = c.onSurface, fontSize = 16.sp, fontWeight = FontWeight.Medium, modifier = Modifier.align(Alignment.Center))
                    TextButton(close, modifier = Modifier.align(Alignment.CenterStart).size(52.dp, 44.dp), enabled = !submitting, contentPadding = PaddingValues(0.dp)) { DesignAsset("feedback_back", Modifier.size(20.dp), tr("返回"), c.onSurface) }
                }
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(top = 16.dp), verticalArrangement = Arrangement.spacedBy(0.dp), horizontalAlignment = Alignment.Start) {
                    Text(tr("如果您在使用过程中，遇到APP相关的问题，请填写以下内容将问题反馈给我们"), color = c.onSurfaceVariant, fontSize = 14.sp, lineHeight = 22.sp, modifier = Modifier.heightIn(min = 44.dp))
                    Spacer(Modifier.height(7.dp))
                    Box(Modifier.height(52.dp), contentAlignment = Alignment.CenterStart) { Text(tr("问题描述"), color = c.onSurface, fontSize = 16.sp, fontWeight = FontWeight.Medium, lineHeight = 22.sp) }
                    Box(Modifier.fillMaxWidth().height(220.dp).background(c.surface, RoundedCornerShape(12.dp)), contentAlignment = Alignment.TopStart) {
                        // An edit that would exceed 300 characters is rejected whole rather than
                        // cut, so pasting longer text changes nothing. Each accepted edit calls
                        // reset(), giving a new requestId.
                        BasicTextField(content, { if (it.length <= 300) { content = it; reset() } }, enabled = !submitting, textStyle = TextStyle(color = c.onSurface, fontSize = 14.sp, lineHeight = 22.sp), cursorBrush = SolidColor(c.primary), modifier = Modifier.fillMaxSize().padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 36.dp).testTag("feedback.content"), decorationBox = { field -> if (content.isEmpty()) Text(tr("请输入问题或现象的具体描述"), color = c.onSurfaceVariant, fontSize = 14.sp, lineHeight = 20.sp); field() })
                        Text("${content.length}/300", color = c.onSurfaceVariant, fontSize = 12.sp, modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp))
                    }
                    Spacer(Modifier.height(12.dp))
                    Box(Modifier.height(52.dp), contentAlignment = Alignment.CenterStart) { Text(tr("问题截图"), color = c.onSurface, fontSize = 16.sp, fontWeight = FontWeight.Medium, lineHeight = 22.sp) }
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        // Removing an image also calls reset(), so the next submission carries a
                        // new requestId.
                        images.forEach { image -> Box(Modifier.size(64.dp), contentAlignment = Alignment.TopStart) { Image(image.bitmap.asImageBitmap(), tr("已选择的截图"), Modifier.fillMaxSize(), contentScale = ContentScale.Crop); TextButton({ images = images.filterNot { it.id == image.id }; reset() }, enabled = !submitting, modifier = Modifier.align(Alignment.TopEnd).size(32.dp).semantics { contentDescription = tr("移除截图") }, contentPadding = PaddingValues(0.dp)) { Text("×", color = c.onPrimary, fontSize = 12.sp) } } }
                        // The add tile only appears below three images. pickerSession is stamped
                        // just before launch so readBitmap can check it.
                        if (images.size < 3) Box(Modifier.size(64.dp).background(c.surface, RoundedCornerShape(12.dp)).clickable(enabled = !submitting) { pickerSession = session; picker.launch("image/*") }, contentAlignment = Alignment.Center) { DesignAsset("feedback_gallery_add", Modifier.size(24.dp), tr("添加截图"), c.onSurfaceVariant) }
                    }
                    Spacer(Modifier.height(12.dp))
                    Box(Modifier.height(52.dp), contentAlignment = Alignment.CenterStart) { Text(tr("联系方式"), color = c.onSurface, fontSize = 16.sp, fontWeight = FontWeight.Medium, lineHeight = 22.sp) }
                    // Same whole-edit rejection as the description, with a 100-character limit.
                    BasicTextField(contact, { if (it.length <= 100) { contact = it; reset() } }, enabled = !submitting, singleLine = true, textStyle = TextStyle(color = c.onSurface, fontSize = 14.sp, lineHeight = 20.sp), cursorBrush = SolidColor(c.primary), modifier = Modifier.fillMaxWidth().height(52.dp).background(c.surface, RoundedCornerShape(12.dp)).padding(horizontal = 20.dp, vertical = 16.dp).testTag("feedback.contact"), decorationBox = { field -> if (contact.isEmpty()) Text(tr("请输入您的手机号码或邮箱"), color = c.onSurfaceVariant, fontSize = 14.sp, lineHeight = 20.sp, softWrap = false, maxLines = 1); field() })
                    if (error.isNotBlank()) {
                        var message = tr(error)
                        // In English, a message still holding CJK characters falls back to a generic translated failure text
                        if (NativeLocale.code == "en" && message.any { it in '\u3400' until '\ua000' }) message = tr("反馈提交失败，请重试")
                        Text(tr(message), color = c.error, fontSize = 14.sp, modifier = Modifier.testTag("feedback.error"))
                    }
                    if (success) Text(tr("提交成功，感谢您的反馈"), color = c.primary, modifier = Modifier.testTag("feedback.success"))
                }
                // Also false after a success until an edit calls reset(), which blocks sending the
                // same feedback twice.
                val canSubmit = !submitting && !success && content.isNotBlank() && api.token.isNotBlank()
                // Images, requestId and trimmed contact are copied before the call so the request
                // uses the values at tap time. Both callbacks first compare the captured session
                // with a freshly built one. A success clears the form and issues a new requestId.
                // A failure keeps everything, including the id, so a retry resends the same
                // request.
                Button({ val text = content.trim(); if (text.isBlank()) error = "请填写问题描述" else { val uploadedImages = images; val uploadRequestId = requestId; val uploadContact = contact.trim(); submitting = true; error = ""; api.run({ submitFeedback(uploadedImages, api, uploadRequestId, text, uploadContact) }, { if (active.value && session == "${api.base}|${api.epoch}") { submitting = false; success = true; content = ""; contact = ""; images = listOf(); requestId = UUID.randomUUID().toString() } }, { failure -> if (active.value && session == "${api.base}|${api.epoch}") { submitting = false; error = failure } }) } }, enabled = canSubmit, shape = RoundedCornerShape(16.dp), modifier = Modifier.fillMaxWidth().padding(16.dp).height(50.dp).testTag("feedback.submit"), colors = ButtonDefaults.buttonColors(c.primary, c.onPrimary, c.primary.copy(alpha = 0.4f), c.onPrimary)) { Text(tr(if (submitting) "正在提交…" else "提交"), fontSize = 16.sp) }
            }
        }
    }
}

/**
 * Throws on any unusable reply. A non-object response raises IllegalStateException, and a missing
 * "received" status or blank id raises IllegalArgumentException, so a normal return means the
 * server acknowledged the feedback.
 */
private fun submitFeedback(images: List<FeedbackImage>, api: Api, requestId: String, content: String, contact: String) {
    // NO_WRAP keeps each Base64 string free of line breaks inside the JSON value.
    val uploadImages = JSONArray().apply { images.forEach { put(JSONObject().put("mimeType", it.mime).put("dataBase64", Base64.encodeToString(it.bytes, Base64.NO_WRAP))) } }
    val receipt = api.request("/feedback", "POST", JSONObject().put("requestId", requestId).put("content", content).put("contact", contact).put("platform", "android").put("appVersion", BuildConfig.VERSION_NAME).put("attachments", uploadImages)) as? JSONObject ?: throw IllegalStateException("提交响应无效")
    require(receipt.optString("status") == "received" && receipt.optString("id").isNotBlank()) { "反馈尚未确认接收" }
}

/**
 * Reads in 8 KB chunks and checks the total before each write, so memory never holds more than
 * limit bytes. Example: with a 5 MB limit of 5,242,880 bytes, a file of exactly that size passes
 * and one more byte fails. The stream is not closed here; the caller's use block closes it.
 */
private fun InputStream.readBytesLimited(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        require(output.size() + read <= limit) { "单张截图不能超过5MB" }
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}

internal val removeLabel: @Composable RowScope.() -> Unit =
    @Composable {
        Text("×", color = Color.Red)
    }
