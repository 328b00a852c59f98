package com.pellato.supersound.standin

import java.util.Base64
import java.util.UUID
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject

/**
 * The backend stand-in's feedback store. Feedback comes as JSON with its screenshots inline
 * (`attachments: [{mimeType, dataBase64}]`), from a signed-in account, and is refused past the
 * service's limits: text up to 300, contact up to 100, at most 3 JPEGs of 256 KB each. A retry
 * with the same requestId gets the first receipt again instead of a second copy.
 */
object Feedback {
    class Received(val id: String, val accountId: String, val requestId: String, val content: String, val contact: String, val images: List<ByteArray>)

    private const val IMAGE_BYTES = 256 * 1024
    val received: MutableList<Received> = java.util.Collections.synchronizedList(mutableListOf<Received>())

    fun handle(ex: Exchange): MockResponse? = with(ex) {
        if (!on("POST", "/feedback")) return null
        val account = account ?: return Accounts.unauthorized()
        val requestId = body.optString("requestId")
        received.firstOrNull { it.accountId == account.id && it.requestId == requestId }?.let { return receipt(it) }
        val content = body.optString("content").trim()
        val contact = body.optString("contact").trim()
        val attachments = body.optJSONArray("attachments")?.let { list -> List(list.length()) { list.getJSONObject(it) } }.orEmpty()
        when {
            requestId.isBlank() -> return Exchange.fail(400, "REQUEST_ID_REQUIRED", "请求无效")
            content.isEmpty() -> return Exchange.fail(400, "CONTENT_REQUIRED", "请填写问题描述")
            content.length > 300 -> return Exchange.fail(400, "CONTENT_TOO_LONG", "请输入 1–300 个字符")
            contact.length > 100 -> return Exchange.fail(400, "CONTACT_TOO_LONG", "联系方式格式无效")
            attachments.size > 3 -> return Exchange.fail(400, "TOO_MANY_IMAGES", "最多上传3张截图")
        }
        val images = attachments.map { image ->
            val bytes = runCatching { Base64.getDecoder().decode(image.optString("dataBase64")) }.getOrNull()
            if (image.optString("mimeType") != "image/jpeg" || bytes == null || bytes.isEmpty() || bytes.size > IMAGE_BYTES) {
                return Exchange.fail(400, "IMAGE_INVALID", "截图须为256KB以内JPEG")
            }
            bytes
        }
        val stored = Received(UUID.randomUUID().toString(), account.id, requestId, content, contact, images)
        received += stored
        Backend.log("feedback ${stored.id} from ${account.email}: ${content.take(40)} (${images.size} images)")
        receipt(stored)
    }

    private fun receipt(feedback: Received) = Exchange.ok(JSONObject().put("status", "received").put("id", feedback.id))
}
