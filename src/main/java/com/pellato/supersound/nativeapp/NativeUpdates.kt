/*
 * Fetches the native-v1 update manifest and checks its channel, package name, version range,
 * signing certificate and download path, then returns a message. It only reports and never
 * downloads the package.
 */
package com.pellato.supersound.nativeapp

import java.net.URI
import okhttp3.Request
import org.json.JSONObject

object NativeUpdates {
    const val MANIFEST = "https://updates.example/downloads/supersound/native-v1/latest.json"
    const val CHANNEL = "native-v1"

    fun check(api: Api, expectedSigner: String): String {
        // execute blocks the calling thread. A 404 means nothing is published yet, and other
        // failures throw IllegalStateException carrying the status code.
        api.client.newCall(Request.Builder().url(MANIFEST).build()).execute().use {
            if (it.code == 404) return "native-v1 尚未发布新版本"
            if (!it.isSuccessful) error("${it.code}")
            return validate(JSONObject(it.body?.string() ?: "{}"), BuildConfig.VERSION_CODE, expectedSigner)
        }
    }

    fun validate(value: JSONObject, currentVersion: Int, expectedSigner: String): String {
        require(value.getString("channel") == CHANNEL &&
            value.getString("packageName") == "com.pellato.supersound") {
            "升级渠道或应用身份不匹配"
        }
        val versionCode = value.getInt("versionCode")
        val minimum = value.getInt("minSupportedVersionCode")
        // Example: versionCode 205 with minimum 200 passes, but a minimum of 210 fails because it
        // exceeds versionCode.
        require(versionCode >= 200 && minimum >= 200 && minimum <= versionCode) { "版本范围不符合原生渠道" }
        require(value.getString("sha256").matches(Regex(""))) { "升级文件摘要无效" }
        require(value.getString("signingCertificateSha256").matches(Regex(""))) { "签名摘要缺失" }
        require(expectedSigner.isNotBlank() &&
            value.getString("signingCertificateSha256").equals(expectedSigner, ignoreCase = true)) {
            "升级签名与当前应用不一致"
        }
        // Relative download paths resolve against the update host, while absolute HTTPS links may
        // point elsewhere but must still carry the channel path prefix.
        val path = URI(NativePolicy.mediaUrl("https://updates.example", value.getString("downloadUrl"))).path
        require(path.startsWith("/downloads/supersound/native-v1/")) { "下载地址不属于原生渠道" }
        // With versionCode 205, a current version of 205 reports up to date, and 204 reports the
        // new versionName.
        if (versionCode <= currentVersion) return "当前已是此渠道最新版本"
        return "${value.getString("versionName")}，仅展示信息，本地测试版本不下载安装。"
    }
}
