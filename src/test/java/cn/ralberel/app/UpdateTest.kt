/*
 * Tests the in-app updater. checked builds a StandIn whose server offers a release file as version
 * 4, named 0.4.0, and then has the model's updater check that address. Each test follows
 * updater.state's phase, message and progress through download, verification, cancelling and
 * refusals. Files left under filesDir/updates are read through kept, and each failing download
 * expects none. The last test calls AppRelease.parse directly, with no server.
 */
package cn.ralberel.app

import android.os.Looper
import androidx.lifecycle.viewModelScope
import cn.ralberel.app.data.AppRelease
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * Holds 3,000,000 bytes from a fixed seed, so each run serves the same file. Later tests
     * rewrite it after the check.
     */
    private val apk = File.createTempFile("release", ".apk").apply { writeBytes(Random(7).nextBytes(3_000_000)); deleteOnExit() }
    private var s: StandIn? = null

    @After fun stop() { s?.server?.stop() }

    /** The stand-in serving [apk] as version 4 (the app is 3), the check done as UpdateScreen's 重新检查 does it. */
    private fun checked(release: File? = apk): StandIn = StandIn(release, 4, "0.4.0").also { stop(); s = it
        // stop() first stops the previous StandIn's server, since a test may call checked more
        // than once. The wait ends when the phase leaves checking.
        it.model.updater.check(it.address); it.waitUntil { it.model.updater.state.value.phase != "checking" } }

    private fun download(it: StandIn) { it.model.updater.download(); it.waitUntil { it.model.updater.state.value.phase != "downloading" } }

    /**
     * list() gives null when the folder does not exist, which is read here as no files.
     */
    private val kept get() = File(s!!.app.filesDir, "updates").list().orEmpty().toList()

    @Test fun noReleaseIsCurrentANewerOneIsAvailable() {
        assertEquals("current" to "当前服务器没有可用的新版本。", checked(null).model.updater.state.value.let { it.phase to it.message })
        val state = checked().model.updater.state.value
        assertEquals(listOf("available", "0.4.0", "发现新版本 0.4.0。"), listOf(state.phase, state.release?.name, state.message))
    }

    @Test fun downloadShowsProgressThenVerifies() {
        val it = checked()
        val seen = mutableListOf<Int>()
        // An Unconfined collector records progress as states arrive, for the check that some value
        // in 1..99 and also 100 were seen.
        it.model.viewModelScope.launch(Dispatchers.Unconfined) { it.model.updater.state.collect { state -> seen += state.progress } }
        download(it)
        assertTrue(seen.toString(), seen.any { p -> p in 1..99 } && 100 in seen)
        // Robolectric's PackageManager reads no package from these bytes, so verify stops there.
        val state = it.model.updater.state.value
        assertEquals("available" to "无法识别此安装包", state.phase to state.message)
        assertEquals(emptyList<String>(), kept)
    }

    @Test fun sizeOrHashMismatchKeepsNoApk() {
        val it = checked()
        // After the check the file keeps its size but gets different bytes, so the download must
        // fail on content. The next step appends 10 bytes so that the size differs instead.
        apk.writeBytes(Random(8).nextBytes(3_000_000))
        download(it)
        assertEquals("安装包内容校验失败，请重新下载", it.model.updater.state.value.message)
        apk.appendBytes(ByteArray(10))
        download(it)
        assertEquals("安装包大小与版本信息不符", it.model.updater.state.value.message)
        assertEquals(emptyList<String>(), kept)
    }

    @Test fun cancelDuringDownload() {
        val it = checked()
        // 取消下载 tapped mid-way: at a progress step, on the downloading thread itself.
        it.model.viewModelScope.launch(Dispatchers.Unconfined) { it.model.updater.state.collect { state -> if (state.progress in 10..99 && Looper.myLooper() == null) it.model.updater.cancel() } }
        download(it)
        assertEquals("available" to "下载已取消，可以重新下载。", it.model.updater.state.value.let { s -> s.phase to s.message })
        assertEquals(emptyList<String>(), kept)
    }

    @Test fun malformedOrForeignReleasesAreRefused() {
        val endpoint = "http://127.0.0.1:8765"
        // Builds a release description that parse accepts, and each pair passed in overrides one
        // field.
        fun release(vararg change: Pair<String, Any>) = JSONObject().put("schema_version", 1).put("package_name", "cn.ralberel.app")
            .put("channel", "debug").put("version_code", 4).put("version_name", "0.4.0").put("sha256", "a".repeat(64))
            .put("size_bytes", 10).put("min_sdk", 29).apply { change.forEach { (k, v) -> put(k, v) } }
        fun refusal(json: JSONObject) = runCatching { AppRelease.parse(json, endpoint, "debug", true) }.exceptionOrNull()?.message
        // With no download_url, the URL is built from the endpoint and the sha256.
        assertEquals("$endpoint/v1/app/releases/${"a".repeat(64)}.apk", AppRelease.parse(release(), endpoint, "debug", true).url)
        assertEquals("暂不支持此更新格式", refusal(release("schema_version" to 2)))
        assertEquals("更新包不适用于当前应用", refusal(release("package_name" to "com.example.other")))
        assertEquals("更新包不适用于当前应用", refusal(release("channel" to "release")))
        assertEquals("更新下载需要安全连接", refusal(release("download_url" to "http://127.0.0.1:8765/app.apk")))
        assertEquals("更新包校验信息无效", refusal(release("sha256" to "A".repeat(64))))
        assertEquals("更新信息不完整", refusal(release("min_sdk" to 21)))
    }
}
