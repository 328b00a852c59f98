/*
 * Checks a release manifest on a server, downloads a newer APK into the app cache, verifies it and
 * hands it to the system installer, all driven by one Compose dialog. checkForUpdate and download
 * each launch a coroutine in the given scope and keep it in job, running network and file work on
 * Dispatchers.IO. The observable state field carries the flow from Checking (manual checks only)
 * to Offer, Downloading and Ready, with Notice for messages, and Dialog renders it. Before install
 * is offered, each download must match the manifest's size and SHA-256 and the installed app's
 * package name, version and signing certificate.
 */
package com.pellato.supersound.nativeapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Six hours in milliseconds; automatic checks made sooner than this after the last successful
 * check are skipped.
 */
private const val CHECK_DELAY_MS = 6L * 60 * 60 * 1000

internal class PreviewUpdateController(
  private val activity: Activity,
  private val scope: CoroutineScope,
  private val origin: String,
  private val channel: UpdateChannel,
  client: OkHttpClient,
) {
  /**
   * With redirects off, a 3xx answer fails isSuccessful and is treated as an error instead of
   * being followed.
   */
  private val transport = client
    .newBuilder()
    .followRedirects(false)
    .followSslRedirects(false)
    .build()

  private val prefs = activity.getSharedPreferences("native-preview-updates", Context.MODE_PRIVATE)

  /**
   * The one running check or download; new work is refused while it is active.
   */
  private var job: Job? = null
  /**
   * Compose observes this field, so each assignment redraws Dialog; null means no dialog is shown.
   */
  private var state: State? by mutableStateOf(null)

  fun checkForUpdate(manual: Boolean) {
    // Does nothing while a job runs or while any dialog is open, even a Notice.
    if (job?.isActive == true || state != null) return

    val now = System.currentTimeMillis()
    // The key includes origin and the installed version code, so a newly installed build or
    // another server is checked at once.
    val checkKey = if (channel == UpdateChannel.PREVIEW) {
      "last-check:$origin:${BuildConfig.VERSION_CODE}"
    } else {
      "last-check:${channel.id}:$origin:${BuildConfig.VERSION_CODE}"
    }
    // Example: a check 2 h ago gives 7,200,000 ms, inside the 21,600,000 ms window, so an
    // automatic call returns. A clock moved backwards gives a negative difference and lets the
    // check run.
    if (!manual && now - prefs.getLong(checkKey, 0) in 0 until CHECK_DELAY_MS) return

    if (manual) state = State.Checking
    job = scope.launch {
      try {
        val release = withContext(Dispatchers.IO) { fetchLatestRelease() }
        // The time is saved only after the fetch succeeds, so a failed check is retried on the
        // next call.
        prefs.edit().putLong(checkKey, now).apply()
        // With no newer release, only a manual check reports it; automatic checks stay silent.
        state = release?.let(State::Offer)
          ?: if (manual) State.Notice("当前已是最新版本") else null
      } catch (error: CancellationException) {
        // Rethrown so that cancelling is not reported as a failure notice.
        throw error
      } catch (_: Exception) {
        state = if (manual) State.Notice("无法检查更新，请稍后重试") else null
      }
    }
  }

  private fun download(release: PreviewRelease) {
    if (job?.isActive == true) return
    // Shows 0% at once; the coroutine later replaces it with Ready, a Notice, or null when
    // cancelled.
    state = State.Downloading(0)
    job = scope.launch {
      try {
        val file = withContext(Dispatchers.IO) { downloadFile(release) }
        state = State.Ready(release, file)
      } catch (error: CancellationException) {
        state = null
        throw error
      } catch (_: Exception) {
        state = State.Notice("更新下载或校验失败，请重试")
      }
    }
  }

  private fun fetchLatestRelease(): PreviewRelease? {
    // Drop cached APKs that are not newer than the installed build.
    File(activity.cacheDir, "preview-updates").listFiles()?.forEach {
      // downloadFile names its files update-<code>-<random>.apk, so the text before the second
      // dash is the version code.
      val code = it.name.removePrefix("update-").substringBefore('-').toIntOrNull()
      if (code != null && code <= BuildConfig.VERSION_CODE) it.delete()
    }
    // Read before the request and passed, with the installed version code, to previewRelease.
    val signer = installedSigner()
    val request = Request.Builder()
      .url("$origin${channel.path}latest.json")
      .build()
    // The 8-second call timeout covers the whole exchange, including reading the body.
    transport.newBuilder()
      .callTimeout(8, TimeUnit.SECONDS)
      .build()
      .newCall(request)
      .execute()
      .use { response ->
        if (!response.isSuccessful) throw IllegalStateException("Check failed.")
        val body = response.body ?: throw IllegalStateException("Empty update manifest")
        val source = body.source()
        // request returns true once 65,537 bytes are buffered, so a manifest of that size or
        // larger is rejected before it is parsed.
        if (source.request(64 * 1024 + 1)) throw IllegalStateException("Check failed.")
        return previewRelease(
          JSONObject(source.readUtf8()),
          BuildConfig.VERSION_CODE,
          signer,
          origin,
          channel,
        )
      }
  }

  private suspend fun downloadFile(release: PreviewRelease): File {
    val directory = File(activity.cacheDir, "preview-updates").apply { mkdirs() }
    // Remove files left over from earlier downloads.
    directory.listFiles()?.filter(File::isFile)?.forEach { it.delete() }
    // Needs strictly more free space than the expected size.
    if (directory.usableSpace <= release.bytes) throw IllegalStateException("Check failed.")
    // createTempFile puts a random part after this prefix, giving the name that fetchLatestRelease
    // parses.
    val file = File.createTempFile("update-${release.code}-", ".apk", directory)
    try {
      val request = Request.Builder().url(release.url).build()
      val digest = MessageDigest.getInstance("SHA-256")
      var written = 0L
      var percent = 0
      transport.newBuilder()
        .callTimeout(15, TimeUnit.MINUTES)
        .build()
        .newCall(request)
        .execute()
        .use { response ->
          if (!response.isSuccessful) throw IllegalStateException("Check failed.")
          val body = response.body ?: throw IllegalStateException("Empty APK")
          // The size, hash, package, version and signer checks below verify the download.
          if (body.contentLength() >= 0 && body.contentLength() != release.bytes) {
            throw IllegalStateException("Check failed.")
          }
          body.byteStream().use { input ->
            file.outputStream().buffered().use { output ->
              val buffer = ByteArray(128 * 1024)
              while (true) {
                // Checked on every chunk so that cancelling the job ends the blocking read loop
                // between reads.
                currentCoroutineContext().ensureActive()
                val read = input.read(buffer)
                if (read < 0) break
                written += read
                // Stops as soon as the stream goes past the manifest size, which matters when no
                // Content-Length was sent.
                if (written > release.bytes) throw IllegalStateException("Check failed.")
                output.write(buffer, 0, read)
                digest.update(buffer, 0, read)
                // Example: 30,000,000 of 120,000,000 bytes gives 25; the main thread is used only
                // when the whole percent changes.
                val next = (written * 100 / release.bytes).toInt()
                if (next != percent) {
                  percent = next
                  withContext(Dispatchers.Main) {
                    state = State.Downloading(percent)
                  }
                }
              }
            }
          }
        }
      // The hash comparison ignores case.
      if (written != release.bytes || !hex(digest.digest()).equals(release.sha, true)) {
        throw IllegalStateException("Check failed.")
      }
      // Reads package info from the downloaded file without installing it.
      val archive = activity.packageManager.getPackageArchiveInfo(
        file.absolutePath,
        signingFlags(),
      ) ?: throw IllegalStateException("Invalid APK")
      if (
        archive.packageName != activity.packageName ||
        version(archive) != release.code ||
        signer(archive) != installedSigner()
      ) throw IllegalStateException("Check failed.")
      // A cancellation that arrives during verification still discards the file.
      currentCoroutineContext().ensureActive()
      return file
    } catch (error: Throwable) {
      file.delete()
      throw error
    }
  }

  private fun install(ready: State.Ready) {
    // If the cached file has gone, the release is offered again so it can be downloaded anew.
    if (!ready.file.isFile) {
      state = State.Offer(ready.release)
      return
    }
    try {
      // On Android 8 and later without permission to install packages, the settings page for this
      // app opens and Ready stays shown, so install can be pressed again after granting.
      if (
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        !activity.packageManager.canRequestPackageInstalls()
      ) {
        activity.startActivity(
          Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${activity.packageName}"),
          ),
        )
        return
      }
      // The authority must match a FileProvider declared for this package in the manifest.
      val uri = FileProvider.getUriForFile(
        activity,
        "${activity.packageName}.preview-update",
        ready.file,
      )
      activity.startActivity(
        Intent(Intent.ACTION_VIEW)
          .setDataAndType(uri, "application/vnd.android.package-archive")
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
      )
    } catch (_: Exception) {
      state = State.Notice("无法打开系统安装页面，请从下载页安装")
    }
  }

  @Composable
  fun Dialog() {
    val current = state ?: return
    // Each state maps to title, body, button label and action; Offer shows size in whole decimal
    // megabytes, e.g. 12,345,678 bytes shows 12 MB.
    val (title, text, confirm, confirmAction) = when (current) {
      // Cancelling a check clears the dialog here; cancelling a download clears it through the
      // handler in download.
      State.Checking ->
        Quadruple(
          "检查更新",
          "正在检查更新",
          "取消",
          { job?.cancel(); state = null },
        )
      is State.Offer ->
        Quadruple(
          "发现新版本",
          "${current.release.name.removeSuffix("-local")} · ${
            current.release.bytes / 1_000_000
          } MB",
          "下载更新",
          { download(current.release) },
        )
      is State.Downloading ->
        Quadruple(
          "正在下载更新",
          "${current.percent}%",
          "取消",
          { job?.cancel() },
        )
      is State.Ready ->
        Quadruple(
          "更新已下载",
          "请按系统提示允许安装并确认更新",
          "安装更新",
          { install(current) },
        )
      is State.Notice ->
        Quadruple(
          "检查更新",
          current.text,
          "知道了",
          { state = null },
        )
    }
    // Tapping outside closes the dialog except while checking or downloading.
    AlertDialog(
      onDismissRequest = {
        if (current !is State.Downloading && current != State.Checking) state = null
      },
      confirmButton = {
        TextButton(onClick = confirmAction) { Text(tr(confirm)) }
      },
      dismissButton = if (current is State.Offer || current is State.Ready) ({
        TextButton(onClick = { state = null }, content = ComposableSingletonsPreviewUpdate.updateLaterText)
      }) else null,
      title = { Text(tr(title)) },
      text = { Text(tr(text)) },
    )
  }

  private sealed interface State {
    data object Checking : State
    data class Offer(val release: PreviewRelease) : State
    data class Downloading(val percent: Int) : State
    data class Ready(val release: PreviewRelease, val file: File) : State
    data class Notice(val text: String) : State
  }

  /**
   * Holds the four values picked by the when so they can be destructured.
   */
  private data class Quadruple(
    val first: String,
    val second: String,
    val third: String,
    val fourth: () -> Unit,
  )

  private fun signingFlags(): Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
    else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

  private fun installedSigner(): String =
    signer(activity.packageManager.getPackageInfo(activity.packageName, signingFlags()))

  @Suppress("DEPRECATION")
  private fun signer(info: PackageInfo): String {
    val signature = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      info.signingInfo?.apkContentsSigners?.singleOrNull()
    } else {
      info.signatures?.singleOrNull()
    }
    return hex(MessageDigest.getInstance("SHA-256").digest(requireNotNull(signature).toByteArray()))
  }

  /**
   * Android 9 and later give the full long version code; older releases give only the int
   * versionCode.
   */
  private fun version(info: PackageInfo): Long =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
    else @Suppress("DEPRECATION") info.versionCode.toLong()

  /**
   * Two lowercase hex digits per byte, e.g. 0x0a becomes 0a and -1 becomes ff.
   */
  private fun hex(bytes: ByteArray): String =
    bytes.joinToString("") { "%02x".format(it) }
}
