package cn.ralberel.app

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun startShowsSignIn() {
        compose.onNodeWithText("离线体验").assertExists()
        compose.onNodeWithText("登录").assertExists()
    }

    @Test fun offlineNoteComesBackFromRoom() {
        val model = ViewModelProvider(compose.activity)[AppViewModel::class.java]
        model.offline()
        compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); model.session.value != null && !model.busy }
        model.saveEditor(EditorDraft("明天下午三点开会"))
        compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); model.message != null }
        assertEquals("已保存在本机", model.message)
        // The list the screen shows comes from the hand-written DAO's observe query.
        compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); model.events.value.isNotEmpty() }
        assertEquals(listOf("明天下午三点开会" to "local"), model.events.value.map { it.text to it.syncState })
    }
}
