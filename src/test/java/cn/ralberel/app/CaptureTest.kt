/*
 * Checks the device capture paths on Robolectric: screenshot text recognition, an image shared
 * into MainActivity, the calendar read, simulated location and a test notification. Most tests
 * call one AppViewModel method, poll with until until busy clears, and then read the model's
 * editor, message or calendarEntries. Screenshots are drawn with AWT into the app's cache
 * directory, so recognition runs on real pixels.
 */
package cn.ralberel.app

import android.Manifest
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.CalendarContract
import android.provider.CalendarContract.Instances
import androidx.lifecycle.ViewModelProvider
import cn.ralberel.app.capture.CalendarStandIn
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    private val app = RuntimeEnvironment.getApplication() as RalberelApp

    /**
     * The deadline is 30 seconds in nanoseconds. Each pass advances the main looper by 10 ms and
     * also sleeps 10 ms of real time, so work on other threads can finish.
     */
    private fun until(done: () -> Boolean) {
        val end = System.nanoTime() + 30_000_000_000
        // Idles at least once: a call that finished at once has still posted Compose's snapshot work, which a test
        // ending with it queued would leave undone (and Compose never idle) for the tests after it.
        do {
            check(System.nanoTime() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(10)
        } while (!done())
    }

    // A screenshot drawn here with a font the machine has (fonts-wqy-zenhei).
    private fun screenshot(text: String): Uri {
        val image = BufferedImage(720, 100, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().run {
            color = Color.WHITE; fillRect(0, 0, 720, 100); color = Color.BLACK
            // At 40 points with the baseline at y 65, the text fits within the 100-pixel-high
            // image.
            font = Font.createFont(Font.TRUETYPE_FONT, File("/usr/share/fonts/truetype/wqy/wqy-zenhei.ttc")).deriveFont(40f)
            // Empty text leaves a plain white image, which is what the no-text case needs.
            if (text.isNotEmpty()) drawString(text, 20, 65)
        }
        // Every call writes the same file name, so each screenshot replaces the last.
        return Uri.fromFile(File(app.cacheDir, "shot.png").also { ImageIO.write(image, "png", it) })
    }

    @Test fun screenshotTextFillsTheEditor() {
        val model = AppViewModel(app)
        val uri = screenshot("会议改到周五 Meeting 3pm")
        model.recognize(uri); until { !model.busy }
        val editor = model.editor!!
        assertEquals("screenshot_ocr" to uri, editor.source to editor.imageUri)
        assertTrue(editor.text, "周五" in editor.text && "Meeting" in editor.text)

        model.editor = null
        // A blank image gives a message and leaves the editor closed.
        model.recognize(screenshot("")); until { !model.busy }
        assertEquals("没有识别到文字，请选择清晰的截图", model.message)
        assertEquals(null, model.editor)
    }

    @Test fun sharedImageEndsInTheEditor() {
        // The root screen's update check goes to the stand-in's address, not the default one.
        val stand = StandIn()
        val share = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, screenshot("分享截图 Shared note"))
        // setup() brings the activity up to resumed, so the root composes and its effect
        // recognizes the shared image.
        val activity = Robolectric.buildActivity(MainActivity::class.java, share).setup().get()
        val model = ViewModelProvider(activity)[AppViewModel::class.java]
        until { model.editor != null }
        assertEquals("screenshot_ocr", model.editor!!.source)
        assertTrue(model.editor!!.text, "Shared note" in model.editor!!.text)
        stand.server.stop()
    }

    @Test fun calendarListsTheNextSevenDaysInStartOrder() {
        val model = AppViewModel(app)
        // The first call runs before the permission is granted, so it must only produce the
        // permission message.
        model.readCalendar(); until { !model.busy }
        assertEquals("需要日历读取权限", model.message)

        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
        Robolectric.setupContentProvider(CalendarStandIn::class.java, CalendarContract.AUTHORITY)
        // One hour in milliseconds. The events start 2 hours, 30 hours and 8 days from now; 8 days
        // is 192 hours, beyond the seven-day window.
        val now = System.currentTimeMillis(); val hour = 3_600_000L
        for ((title, start) in listOf("复诊" to 30 * hour, "周会" to 2 * hour, "旅行" to 8 * 24 * hour))
            app.contentResolver.insert(CalendarContract.Events.CONTENT_URI, ContentValues().apply {
                put(Instances.TITLE, title); put(Instances.BEGIN, now + start); put(Instances.END, now + start + hour); put(Instances.EVENT_LOCATION, "三楼")
            })
        model.readCalendar(); until { !model.busy }
        // Only the two events within seven days are listed, in start order: the 2-hour one first,
        // then the 30-hour one.
        assertEquals(listOf("周会", "复诊"), model.calendarEntries?.map { it.title })
    }

    @Test fun simulatedLocationFillsTheEditor() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = app.getSystemService(LocationManager::class.java)!!
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        val model = AppViewModel(app)
        // The request is made before the fix is simulated, so it is already waiting when the
        // location arrives.
        model.location()
        shadowOf(manager).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 31.2304; longitude = 121.4737; accuracy = 25f; time = 1_767_225_600_000
        })
        until { !model.busy }
        // The accuracy 25f prints as "25", and the fix time prints as a UTC instant.
        assertEquals("位置 31.2304, 121.4737\n估计精度 25 米\n定位采样 2026-01-01T00:00:00Z", model.editor?.text)
        assertEquals("location", model.editor?.source)
    }

    @Test fun notificationIsPosted() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val model = AppViewModel(app)
        model.notifyTest(); until { !model.busy }
        assertEquals("手机通知已发出，请人工检查穿戴设备是否收到", model.message)
        // The notification is looked up by id 41 and must be on channel "ralberel-test".
        assertEquals("ralberel-test", shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(41).channelId)
    }
}
