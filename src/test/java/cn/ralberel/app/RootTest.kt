/*
 * Drives the real MainActivity through a Compose test rule: offline sign-in and logout, the stored
 * theme, saving a note from the editor, decision feedback and the agent tab. Controls are found by
 * their visible labels, so changing a label in RalberelRoot breaks these tests. Steps that need
 * the server run directly on the model through s.run, while the screen is checked for the result.
 */
package cn.ralberel.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RootTest {
    // Made before the rule starts MainActivity, so the screen's update check and sign-in go to the stand-in.
    private val s = StandIn()
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @After fun stop() = s.server.stop()

    // Clicked through its semantics action: on Robolectric's small screen many controls lie below the fold.
    private fun click(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    /**
     * Waits until any node contains the text, matched as a substring.
     */
    private fun until(text: String) = s.waitUntil { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun offlineSignsInAndLogoutReturnsToSignIn() {
        click("离线体验")
        until("我的线索")
        listOf("事项", "测试组", "更新", "设置").forEach { compose.onNodeWithText(it).assertExists() }
        click("设置")
        click("退出登录")
        until("离线体验")
        compose.onNodeWithText("我的线索").assertDoesNotExist()
    }

    @Test fun themeChoiceIsStored() {
        click("离线体验")
        click("设置")
        click("深色")
        // Read back from the settings store that MainActivity reads the theme from on start.
        s.waitUntil { runBlocking { s.app.repository.theme.first() } == "dark" }
        // The chip reads back as selected only once the stored theme flows back to Settings.
        compose.onNodeWithText("深色").assertIsSelected()
    }

    @Test fun savedNoteShowsInTheList() {
        click("离线体验")
        click("新建")
        // Found through the testTag set on the editor's text field.
        compose.onNodeWithTag("editor-text").performTextInput("周五下午交报告")
        click("保存")
        until("仅保存在本机")
        compose.onNodeWithText("周五下午交报告").assertExists()
    }

    @Test fun decisionShowsItsTextAndTakesFeedback() {
        s.signIn()
        s.run { saveEditor(EditorDraft("周五 9:30 交报告", upload = true)) }
        s.waitUntil { s.model.events.value.singleOrNull()?.syncState == "synced" }
        s.run { generate() }
        until("按时间安排")
        // The decision shows through readable's known fields, so no raw JSON keys such as
        // decision_id appear.
        compose.onNodeWithText("decision_id", substring = true).assertDoesNotExist()
        click("有用")
        until("已反馈：有用")
    }

    @Test fun agentChipsShowCapabilityAndWorkTitles() {
        s.signIn()
        s.run { createAgentWork("周末安排", "information") }
        click("事项")
        until("周末安排")
        compose.onNodeWithText("信息整理：事项、时间和参与者").assertExists()
        // No raw JSON text may reach the agent tab.
        compose.onNodeWithText("\"id\"", substring = true).assertDoesNotExist()
    }
}
