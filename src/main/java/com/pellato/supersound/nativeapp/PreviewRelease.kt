package com.pellato.supersound.nativeapp

import java.net.URI
import org.json.JSONObject

/**
 * The release a channel's latest.json offers: its version ([code], [name]), where its APK is
 * ([url]) and what the download must match ([bytes], [sha]).
 */
internal data class PreviewRelease(val code: Long, val name: String, val url: String, val bytes: Long, val sha: String)

/**
 * Reads latest.json, with the keys of NativeUpdates.validate plus the APK's size. A release of
 * another channel or app, signed by another certificate than [signer] (the installed app's) or
 * served from outside the channel's folder on [origin] throws, so the check fails; one not newer
 * than [currentVersion] gives null.
 */
internal fun previewRelease(value: JSONObject, currentVersion: Int, signer: String, origin: String, channel: UpdateChannel): PreviewRelease? {
    require(value.getString("channel") == channel.id && value.getString("packageName") == channel.packageName) {
        "升级渠道或应用身份不匹配"
    }
    require(value.getString("signingCertificateSha256").equals(signer, ignoreCase = true)) { "升级签名与当前应用不一致" }
    val sha = value.getString("sha256")
    require(sha.matches(Regex("[0-9a-fA-F]{64}"))) { "升级文件摘要无效" }
    // Normalised first, so "../" cannot climb out of the channel's folder.
    val url = URI(origin).resolve(value.getString("downloadUrl")).normalize()
    require(url.scheme == "https" && url.rawAuthority == URI(origin).rawAuthority && url.path.startsWith(channel.path)) {
        "下载地址不属于原生渠道"
    }
    val code = value.getLong("versionCode")
    if (code <= currentVersion) return null
    return PreviewRelease(code, value.getString("versionName"), url.toString(), value.getLong("size"), sha)
}
