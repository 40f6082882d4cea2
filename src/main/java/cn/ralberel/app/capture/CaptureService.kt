/*
 * Wraps platform services behind calls the app can await: on-device text recognition of an image,
 * a capped read of upcoming calendar instances, a single coarse network location fix, and a test
 * notification. Most failures surface as IllegalStateException carrying a user-facing message
 * rather than as null results. The suspend functions either move blocking work to Dispatchers.IO
 * or bridge platform callbacks into a coroutine, so callers simply await a value or catch the
 * exception.
 */
package cn.ralberel.app.capture

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import android.provider.CalendarContract
import android.app.NotificationChannel
import android.app.NotificationManager

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import cn.ralberel.app.R

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.tasks.await

class CaptureService(private val context: Context) {
    suspend fun recognize(uri: Uri): String = withContext(Dispatchers.IO) {
        // A new recognizer is built per call and closed in the finally block, so its resources are
        // released even when processing or the text checks throw.
        val recognizer = TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
        try {
            val result = recognizer.process(InputImage.fromFilePath(context, uri)).await()
            // Blank output and output longer than 10,000 characters both fail with
            // IllegalStateException; otherwise the recognized text is returned unchanged.
            result.text.ifBlank { error("没有识别到文字，请选择清晰的截图") }.also {
                check(it.length <= 10_000) { "截图文字过多，请裁剪后分次导入" }
            }
        } finally {
            recognizer.close()
        }
    }

    suspend fun calendar(): List<CalendarEntry> = withContext(Dispatchers.IO) {
        // Checking first turns a missing grant into a readable message instead of a
        // SecurityException from the calendar provider.
        check(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) { "需要日历读取权限" }
        val start = System.currentTimeMillis()
        // Event instances from now through the next seven days
        val uri = CalendarContract.Instances.CONTENT_URI.buildUpon().also {
            // The end bound is start plus 604,800,000 ms, which is 7 × 24 × 3,600,000.
            ContentUris.appendId(it, start); ContentUris.appendId(it, start + 604_800_000)
        }.build()
        // The cursor reads below use indexes 0 to 3, so this order must stay title, begin, end,
        // location.
        val fields = arrayOf(CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN, CalendarContract.Instances.END, CalendarContract.Instances.EVENT_LOCATION)
        val formatter = DateTimeFormatter.ofPattern("MM-dd HH:mm").withZone(ZoneId.systemDefault())
        buildList {
            // A null cursor yields an empty list, and use closes the cursor; sorting by BEGIN with
            // the size < 30 condition keeps the 30 earliest instances.
            context.contentResolver.query(uri, fields, null, null, "${CalendarContract.Instances.BEGIN} ASC")?.use { cursor ->
                while (cursor.moveToNext() && size < 30) {
                    val title = cursor.getString(0) ?: "未命名日程"
                    val begin = Instant.ofEpochMilli(cursor.getLong(1))
                    val end = Instant.ofEpochMilli(cursor.getLong(2))
                    val place = cursor.getString(3).orEmpty()
                    // With no location the text ends in a newline that trim removes, leaving the
                    // title line and the MM-dd HH:mm start and end line.
                    val text = "$title\n${formatter.format(begin)} — ${formatter.format(end)}\n$place".trim()
                    // startsAt is the Instant's ISO-8601 UTC string, while the display text uses
                    // the system time zone.
                    add(CalendarEntry(title, text, begin.toString()))
                }
            }
        }
    }

    /**
     * The 20,000 ms limit covers the checks and the wait; when it expires the coroutine is
     * cancelled, the invokeOnCancellation cleanup runs, and TimeoutCancellationException is
     * thrown.
     */
    suspend fun location(): Location = withTimeout(20_000) {
        check(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) { "需要大致位置权限" }
        val manager = context.getSystemService(LocationManager::class.java)!!
        // Only the network provider is queried, so this fails whenever that provider is off,
        // regardless of other providers.
        check(manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) { "请打开系统定位与网络定位，或手动添加位置" }
        suspendCancellableCoroutine { continuation ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val signal = CancellationSignal()
                manager.getCurrentLocation(
                    LocationManager.NETWORK_PROVIDER, signal, context.mainExecutor
                ) { location -> if (continuation.isActive) location?.let(continuation::resume) ?: continuation.resumeWithException(IllegalStateException("暂时未取得位置，请稍后再试")) }
                // Cancelling the signal abandons the pending platform request.
                continuation.invokeOnCancellation { signal.cancel() }
            } else {
                val listener = object : LocationListener {
                    override fun onLocationChanged(location: Location) {
                        // The listener unregisters itself on the first fix so only one result is
                        // delivered.
                        manager.removeUpdates(this)
                        if (continuation.isActive) continuation.resume(location)
                    }
                    @Deprecated("Legacy platform callback")
                    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
                    override fun onProviderEnabled(provider: String) {}
                    override fun onProviderDisabled(provider: String) {
                        manager.removeUpdates(this)
                        // A provider switched off mid-request fails immediately instead of waiting
                        // out the timeout.
                        if (continuation.isActive) continuation.resumeWithException(IllegalStateException("定位已关闭"))
                    }
                }
                // Callbacks arrive on the main looper.
                @Suppress("DEPRECATION") manager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, listener, Looper.getMainLooper())
                continuation.invokeOnCancellation { manager.removeUpdates(listener) }
            }
        }
    }

    fun notifyTest() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            // The runtime notification permission exists only from API 33; older versions skip
            // this check.
            check(ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) { "请先允许通知" }
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // Recreating the channel on every call is allowed; its id must match the one given to the
        // builder below.
        manager.createNotificationChannel(NotificationChannel(
            "ralberel-test", "设备联调提醒", NotificationManager.IMPORTANCE_DEFAULT))
        // Notifications can still be blocked in system settings even when the permission is
        // granted.
        check(manager.areNotificationsEnabled()) { "系统通知已关闭，请在系统设置中开启" }
        // The fixed id 41 makes a repeated test replace the previous notification rather than add
        // another, and auto-cancel dismisses it on tap.
        manager.notify(41, NotificationCompat.Builder(context, "ralberel-test")
            .setSmallIcon(R.drawable.ic_launcher).setContentTitle("微光 · 通知测试")
            .setContentText("如已开启穿戴应用的通知转发，请检查腕上是否收到这条提醒。")
            .setStyle(NotificationCompat.BigTextStyle().bigText("如已开启穿戴应用的通知转发，请检查腕上是否收到这条提醒。此测试不表示已接入健康数据。"))
            .setAutoCancel(true).build())
    }
}
