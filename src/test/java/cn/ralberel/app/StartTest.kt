package cn.ralberel.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    // Made before the rule starts MainActivity, so its update check goes to the stand-in's address.
    private val s = StandIn()
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @After fun stop() = s.server.stop()

    @Test fun startShowsSignIn() {
        compose.onNodeWithText("离线体验").assertExists()
        compose.onNodeWithText("登录").assertExists()
    }

    @Test fun offlineNoteComesBackFromRoom() {
        s.run { offline() }
        assertEquals("已保存在本机", s.run { saveEditor(EditorDraft("明天下午三点开会")) })
        // The list the screens show is the hand-written DAO's observe query.
        s.waitUntil { s.model.events.value.isNotEmpty() }
        assertEquals(listOf("明天下午三点开会" to "local"), s.model.events.value.map { it.text to it.syncState })
    }
}
