/*
 * Checks an update endpoint for a newer build, downloads its package, verifies it and opens the
 * system installer, publishing each step as an UpdateState through state. check, download and
 * install each launch a coroutine in the caller's scope and keep it in operation; while that job
 * is active, each of them returns without starting another. check puts the release into the state,
 * download reads it from there, and install proceeds only once the phase is "ready". Packages are
 * stored under files/updates and named by their SHA-256, so check can find a package left by an
 * earlier download. cancel stops both the job and the blocking HTTP call held in activeCall.
 */
package cn.ralberel.app.data

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class AppUpdater(private val context: Context, private val scope: CoroutineScope) {
    private val mutable = MutableStateFlow(UpdateState())
    val state: StateFlow<UpdateState> = mutable.asStateFlow()
    /**
     * Redirects are not followed, so a 3xx reply is not successful and is reported as an error by
     * check and download rather than fetched from elsewhere.
     */
    private val client = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false).build()
    private var operation: Job? = null
    /**
     * Volatile because it is written on an IO thread inside the job and read by cancel on the
     * caller's thread.
     */
    @Volatile private var activeCall: Call? = null
    /**
     * Kept in memory only, so the throttle restarts with each new AppUpdater; manual checks also
     * stamp it, which delays the next automatic check.
     */
    private val checkedAt = mutableMapOf<String, Long>()

    /**
     * Evaluated on every access, so the directory is recreated if it was deleted; the result of
     * mkdirs is ignored.
     */
    private val root get() = File(context.filesDir, "updates").apply { mkdirs() }

    fun check(rawEndpoint: String, manual: Boolean = true) {
        if (operation?.isActive == true) return
        val now = System.currentTimeMillis()
        // Automatic checks run at most once every four hours per endpoint.
        if (!manual && now - (checkedAt[rawEndpoint] ?: 0L) < 4 * 60 * 60 * 1_000L) return
        // Stamped before the request, so a failed automatic check still waits the full interval:
        // one made three hours later returns early, one made five hours later runs.
        checkedAt[rawEndpoint] = now
        // prior is captured before the job starts, so a failed check restores the earlier phase
        // and release and only replaces the message.
        val prior = mutable.value; operation = scope.launch {
            try {
                mutable.value = prior.copy(phase = "checking", message = "正在检查更新…")
                try {
                    val endpoint = ApiClient.validateEndpoint(rawEndpoint)
                    val release = withContext(Dispatchers.IO) {
                        val call = client.newCall(Request.Builder().url("$endpoint/v1/app/update?channel=debug&version_code=3").build())
                        activeCall = call
                        call.execute().use { response ->
                            if (response.code == 204) null else {
                                if (!response.isSuccessful) error("更新服务暂不可用（${response.code}）")
                                val body = requireNotNull(response.body)
                                // An unknown length reports -1 and passes this check, which is why
                                // the read below is bounded on its own.
                                require(body.contentLength() <= 20_000) { "更新信息过大" }
                                // Read one byte past the limit so oversized bodies without a length are detected.
                                val bytes = body.byteStream().use { input ->
                                    val buffer = ByteArray(20_001)
                                    var total = 0
                                    while (total < buffer.size) {
                                        val read = input.read(buffer, total, buffer.size - total)
                                        if (read < 0) break
                                        total += read
                                    }
                                    buffer.copyOf(total)
                                }
                                require(bytes.size <= 20_000) { "更新信息过大" }
                                AppRelease.parse(JSONObject(String(bytes, Charsets.UTF_8)), endpoint, "debug", true)
                            }
                        }
                    }
                    // A 204 reply and a release whose code is not above 3 both count as up to
                    // date, and the earlier release is dropped from the state.
                    if (release == null || release.code <= 3) mutable.value = UpdateState(phase = "current", message = "当前服务器没有可用的新版本。")
                    else {
                        require(Build.VERSION.SDK_INT >= release.minSdk) { "新版需要更高版本的 Android 系统" }
                        // A cached file that fails any verification step counts as not ready, so
                        // the user is offered a fresh download instead of an error.
                        val ready = withContext(Dispatchers.IO) { val file = File(root, "${release.sha256}.apk"); file.exists() && runCatching { verify(file, release) }.isSuccess }
                        mutable.value = UpdateState(if (ready) "ready" else "available", release, message = if (ready) "新版已下载并校验，可以安装。" else "发现新版本 ${release.name}。")
                    }
                } catch (e: CancellationException) { throw e } catch (e: Exception) { mutable.value = prior.copy(message = if (e is IOException) "暂时无法连接更新服务，请检查服务地址或稍后重试。" else e.message ?: "检查更新失败") }
            } finally { activeCall = null }
        }
    }

    /**
     * Needs a release already in the state; the phase is not checked, so a ready package can be
     * downloaded again.
     */
    fun download() {
        if (operation?.isActive == true) return
        val release = mutable.value.release ?: return
        operation = scope.launch {
            try {
                mutable.value = UpdateState("downloading", release, message = "正在下载安装包，请保持应用开启。")
                try {
                    withContext(Dispatchers.IO) {
                        val destination = File(root, "${release.sha256}.apk"); val partial = File(root, "${release.sha256}.part")
                        try {
                            val call = client.newCall(Request.Builder().url(release.url).build()); activeCall = call
                            call.execute().use { response ->
                                if (!response.isSuccessful) error("下载未完成（${response.code}），请重试")
                                val body = requireNotNull(response.body)
                                // The declared length must be unknown or exactly the expected
                                // size.
                                require(body.contentLength() == -1L || body.contentLength() == release.size) { "安装包大小与版本信息不符" }
                                var copied = 0L; var lastPercent = -1
                                body.byteStream().use { input -> partial.outputStream().use { output -> val buffer = ByteArray(64 * 1024)
                                    // The cancellation check runs before every 64 KiB read.
                                    // Progress is published only when the whole percent changes:
                                    // with a size of 1,000,000, 250,000 copied bytes gives 25.
                                    while (true) { ensureActive(); val read = input.read(buffer); if (read < 0) break; copied += read; require(copied <= release.size) { "安装包超过预期大小" }; output.write(buffer, 0, read); val percent = (copied * 100 / release.size).toInt(); if (percent != lastPercent) { mutable.value = mutable.value.copy(progress = percent); lastPercent = percent } }
                                } }
                                require(copied == release.size) { "下载不完整，请重试" }
                            }
                            ensureActive()
                            // The partial file is verified before the rename, so a file with the
                            // final name has always passed verify. After a successful rename the
                            // delete in finally finds nothing; on any failure it removes the
                            // partial file.
                            verify(partial, release)
                            check(partial.renameTo(destination)) { "无法保存安装包，请重试" }
                        // A read failed by cancel() ends as the cancellation it is, not as a broken download.
                        } catch (e: IOException) { ensureActive(); throw e } finally { partial.delete() }
                    }
                    mutable.value = UpdateState("ready", release, 100, "下载和签名校验完成，点击安装后由系统确认。")
                } catch (e: CancellationException) {
                    // The state is reset before rethrowing, so the user can start the download
                    // again.
                    mutable.value = UpdateState("available", release, message = "下载已取消，可以重新下载。")
                    throw e
                } catch (e: Exception) {
                    // Read timeouts and dropped connections arrive as IOException and get the
                    // general retry message; a size or verification failure shows its own message.
                    mutable.value = UpdateState("available", release, message = if (e is IOException) "下载中断，请重新下载。" else e.message ?: "下载校验失败")
                }
            } finally { activeCall = null }
        }
    }

    fun cancel() {
        // The HTTP call is cancelled too because a blocking execute or read does not react to
        // coroutine cancellation alone; the coroutine goes first, so the failed read counts as a cancel.
        operation?.cancel()
        activeCall?.cancel()
    }

    /**
     * Each check throws through require, and the callers turn that into a message. The digest is
     * written as lowercase hex, two characters per byte and 64 in all, and compared exactly with
     * release.sha256.
     */
    private fun verify(file: File, release: AppRelease) {
        fun signers(info: PackageInfo): Set<String> = info.signingInfo?.apkContentsSigners?.map { it.toCharsString() }?.toSet().orEmpty()

        require(file.length() == release.size) { "安装包大小校验失败" }
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input -> val buffer = ByteArray(64 * 1024); while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) } }
        require(digest.digest().joinToString("") { "%02x".format(it) } == release.sha256) { "安装包内容校验失败，请重新下载" }
        val archive = requireNotNull(context.packageManager.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNING_CERTIFICATES)) { "无法识别此安装包" }
        val installed = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        // The archive must be this app, must carry exactly the release's version code and must be
        // newer than the installed version.
        require(archive.packageName == context.packageName && archive.longVersionCode == release.code && archive.longVersionCode > installed.longVersionCode) { "安装包名称或版本不匹配" }
        // The update must be signed by exactly the same certificates as the installed app.
        val current = signers(installed); val candidate = signers(archive)
        require(current.isNotEmpty() && candidate == current) { "新版签名与当前应用不同，已停止安装，请联系维护者" }
    }

    fun install() {
        if (operation?.isActive == true) return
        if (mutable.value.phase != "ready") return
        val release = mutable.value.release ?: return
        operation = scope.launch {
            try {
                val file = File(root, "${release.sha256}.apk")
                // Verified again because the file may have changed since it was downloaded or
                // checked.
                withContext(Dispatchers.IO) { verify(file, release) }
                // Without permission to install packages, the settings screen for this app is
                // opened and the job ends; the phase stays "ready" so the user can tap install
                // again.
                if (!context.packageManager.canRequestPackageInstalls()) { context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); mutable.value = mutable.value.copy(message = "请允许微光安装更新，返回后再次点击安装。"); return@launch }
                // getUriForFile throws if no provider with this authority covers the file; the
                // catch below turns that into a message.
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
                // The read grant lets the installer open the content URI, and NEW_TASK is needed
                // because the context need not be an Activity.
                context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)); mutable.value = mutable.value.copy(message = "请在系统安装界面确认；取消后可再次点击安装。")
            } catch (e: CancellationException) { throw e } catch (e: Exception) { mutable.value = mutable.value.copy(message = e.message ?: "无法打开安装界面，请稍后再试") }
        }
    }
}
