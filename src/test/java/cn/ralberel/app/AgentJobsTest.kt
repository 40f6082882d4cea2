/*
 * Runs the 事项 agent flow end to end on Robolectric through AppViewModel. Each test builds on
 * started(), which signs in, creates a work, syncs one note and starts a task that asks a
 * question. From there, the tests drive answers, proposals, control actions, calendar export and
 * reconciliation. Jobs run through s.run, whose result is the job's message text: the tests assert
 * null where no message is expected and the exact text for refusals. State is read back from the
 * model's agentTask, agentWork and agentReceipt JSON after each step.
 */
package cn.ralberel.app

import android.net.Uri
import cn.ralberel.app.data.LocalEvent
import java.io.File
import java.io.FileOutputStream
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The 事项 jobs as AgentScreen calls them: AppViewModel -> Repository -> ApiClient -> the stand-in's agent.
@RunWith(RobolectricTestRunner::class)
class AgentJobsTest {
    /**
     * JUnit creates a new instance for each test method, so every test gets its own StandIn and
     * model, and its server is stopped in stop.
     */
    private val s = StandIn()
    private val m = s.model

    @After fun stop() = s.server.stop()

    private fun task() = m.agentTask!!
    private fun interaction() = task().getJSONObject("interaction")
    /**
     * Reads card.fields from the current task on each call, so it always reflects the latest
     * proposal.
     */
    private fun fields() = (0 until task().getJSONObject("card").getJSONArray("fields").length()).map { task().getJSONObject("card").getJSONArray("fields").getJSONObject(it) }

    /**
     * Saves a note with upload on and waits until the list shows it as synced. Passing an id edits
     * that existing note instead, which gives it a new revision, as the retry test relies on.
     * Lookup by text assumes each test's note texts are distinct.
     */
    private fun synced(text: String, id: String? = null): LocalEvent {
        s.run { saveEditor(EditorDraft(text, id = id, upload = true, uploaded = id != null)) }
        s.waitUntil { m.events.value.any { it.text == text && it.syncState == "synced" } }
        return m.events.value.first { it.text == text }
    }

    /** Signed in, a new work, one synced note without a time and a task on it, which asks for the time. */
    private fun started(): LocalEvent {
        s.signIn()
        assertNull(s.run { refreshAgent() })
        assertEquals("模拟模型 · 验证流程", m.agentMode)
        assertNull(s.run { createAgentWork("周末安排", "information") })
        assertEquals(listOf("周末安排"), m.agentWorks.map { it.getString("title") })
        // Creating a work also selects it.
        assertEquals(m.selectedWorkId, m.agentWork!!.getString("id"))
        val note = synced("周六去看展 @小王")
        assertNull(s.run { startAgentTask("请整理所选线索", listOf(note)) })
        assertEquals("waiting_input", task().getString("status"))
        // The task's evidence points back at the note that was passed in.
        assertEquals(note.eventId, task().getJSONArray("mobile_evidence").getJSONObject(0).getString("event_id"))
        assertEquals("clarification", interaction().getString("kind"))
        assertTrue(interaction().getString("question").contains("周六去看展"))
        return note
    }

    private fun answered() {
        assertNull(s.run { respondAgent("answer", "2025-06-07 14:00") })
        assertEquals("state_proposal", interaction().getString("kind"))
    }

    @Test fun workTaskQuestionAndAcceptedProposal() {
        started()
        answered()
        // The proposal is based on state version 0, since nothing has been accepted yet; accepting
        // it raises memory_version to 1.
        assertEquals(0, interaction().getInt("base_state_version"))
        val item = fields().first { it.getString("label") == "周六去看展" }
        // The typed answer "2025-06-07 14:00" comes back in ISO form "2025-06-07T14:00", with a
        // status after the dot.
        assertEquals("2025-06-07T14:00 · 待完成", item.getString("value"))
        val refs = item.getJSONArray("source_refs").let { r -> (0 until r.length()).map { r.getString(it) } }
        assertEquals("s1:L1", refs[0])
        // The item's second source reference is the answer input, so the item cites both the note
        // and the reply.
        assertTrue(refs[1].startsWith("input:"))
        assertEquals("小王（参加）", fields().first { it.getString("label") == "参与者" }.getString("value"))
        assertNull(s.run { respondAgent("accept_state") })
        assertEquals("completed", task().getString("status"))
        assertEquals(1, m.agentWork!!.getInt("memory_version"))
        val items = m.agentWork!!.getJSONObject("state").getJSONObject("items")
        val confirmed = items.getJSONObject(items.keys().next())
        assertEquals("周六去看展" to "2025-06-07T14:00", confirmed.getString("title") to confirmed.getString("at"))
        assertEquals("小王", m.agentWork!!.getJSONObject("state").getJSONObject("plan").getJSONArray("participants").getJSONObject(0).getString("name"))
    }

    @Test fun reviseMakesANewProposalAndCancelEndsTheTask() {
        started()
        answered()
        val first = interaction()
        assertNull(s.run { controlAgent("revise", "改到 2025-06-08 20:00，@老李 也去") })
        // Revising replaces the proposal: it gets a new id and a higher output_version.
        assertNotEquals(first.getString("proposal_id"), interaction().getString("proposal_id"))
        assertTrue(interaction().getInt("output_version") > first.getInt("output_version"))
        assertEquals("2025-06-08T20:00 · 待完成", fields().first { it.getString("label") == "周六去看展" }.getString("value"))
        assertEquals("小王（参加）、老李（参加）", fields().first { it.getString("label") == "参与者" }.getString("value"))
        assertNull(s.run { controlAgent("cancel") })
        assertEquals("cancelled", task().getString("status"))
        // Cancelling after a revision still leaves memory_version at 0, because no proposal was
        // accepted.
        assertEquals(0, m.agentWork!!.getInt("memory_version"))
    }

    @Test fun taskFailsWhenItsNoteChangesAndRetryReadsTheNewRevision() {
        val note = started()
        // Editing the same note after the task started makes the next refresh fail the task. The
        // retry then reads revision 2, whose text already holds a time, so it goes straight to a
        // state proposal with 10:00.
        synced("周六去看展 2025-06-07 10:00 @小王", note.eventId)
        assertNull(s.run { refreshAgent() })
        assertEquals("failed", task().getString("status"))
        assertTrue(task().getString("error").contains("已更新或移除"))
        assertNull(s.run { controlAgent("retry") })
        assertEquals("state_proposal", interaction().getString("kind"))
        assertEquals(2, task().getJSONArray("mobile_evidence").getJSONObject(0).getInt("revision"))
        assertEquals("2025-06-07T10:00 · 待完成", fields().first { it.getString("label") == "周六去看展" }.getString("value"))
    }

    /**
     * Answers, accepts, then previews a calendar export of the first confirmed item, ending at
     * 16:00.
     */
    private fun previewed() {
        answered()
        s.run { respondAgent("accept_state") }
        val item = m.agentWork!!.getJSONObject("state").getJSONObject("items").keys().next()
        assertNull(s.run { previewCalendar(item, "2025-06-07T16:00") })
    }

    @Test fun calendarExportPreviewAuthoriseAndSave() {
        started()
        previewed()
        assertEquals("action_proposal", interaction().getString("kind"))
        assertEquals("proposed", m.agentReceipt!!.getString("status"))
        val parameters = interaction().getJSONObject("parameters")
        assertEquals("周六去看展" to "download", parameters.getString("title") to parameters.getString("calendar_target"))
        assertNull(s.run { respondAgent("authorize_action") })
        assertEquals("succeeded", m.agentReceipt!!.getString("status"))
        // The document the system's CreateDocument picker hands back, written to a file.
        val file = File(s.app.cacheDir, "export.ics")
        val uri = Uri.parse("content://com.android.externalstorage.documents/document/export.ics")
        shadowOf(s.app.contentResolver).registerOutputStream(uri, FileOutputStream(file))
        // The export is written through the output stream registered for this uri, and the
        // returned message is compared exactly.
        assertEquals("日历文件已保存，请在日历应用中导入；保存文件不代表导入完成。", s.run { saveAgentCalendar(uri, interaction().getString("action_id")) })
        val utc = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'")
        // The file stores UTC times, so the expected stamps convert the local time first. For
        // example, 14:00 in a UTC+8 zone gives 20250607T060000Z.
        fun at(time: String) = LocalDateTime.parse(time).atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC).format(utc)
        val ics = file.readText()
        // The file text is passed as the failure message. The checks include the CRLF line
        // endings.
        assertTrue(ics, ics.startsWith("BEGIN:VCALENDAR\r\n") && ics.contains("SUMMARY:周六去看展\r\n"))
        assertTrue(ics, ics.contains("DTSTART:${at("2025-06-07T14:00")}\r\nDTEND:${at("2025-06-07T16:00")}\r\n"))
    }

    @Test fun reconcileSettlesAProposedExportWhoseStateMovedOn() {
        val note = started()
        previewed()
        val export = task()
        assertNull(s.run { reconcileAgent() })
        // While the state has not moved on, reconciling leaves the export proposed.
        assertEquals("proposed", m.agentReceipt!!.getString("status"))
        // A second task confirms a newer state (v2) before the export is authorised.
        s.run { startAgentTask("再整理一次", listOf(note)) }
        answered()
        s.run { respondAgent("accept_state") }
        assertEquals(2, m.agentWork!!.getInt("memory_version"))
        s.run { selectAgentTask(export) }
        assertNull(s.run { reconcileAgent() })
        // After version 2 is confirmed, reconciling the older export marks its receipt stale.
        assertEquals("stale", m.agentReceipt!!.getString("status"))
    }

    @Test fun staleRevisionsAreRefusedWithTheServersMessage() {
        val note = started()
        // Another client removes the note: the task stops, and the answer the app sends for the old revision is refused.
        s.call("/v1/events/${note.eventId}", "DELETE", token = m.session.value!!.accessToken)
        assertEquals("任务已有新进展（版本 2），请刷新后再操作", s.run { respondAgent("answer", "2025-06-07 14:00") })
        assertEquals("所选线索未同步或已有新版本，请同步后重新选择", s.run { startAgentTask("再试一次", listOf(note)) })
        assertNull(s.run { refreshAgent() })
        assertEquals("failed", task().getString("status"))
    }
}
