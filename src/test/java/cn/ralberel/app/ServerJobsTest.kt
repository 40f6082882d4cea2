/*
 * Drives AppViewModel against a StubServer over HTTP under Robolectric, covering sign-in, token
 * refresh, logout, the server address, upload through WorkManager, pulling and conflicts,
 * suggestions and groups. Model calls go through s.run, which clears message, runs the call, waits
 * until busy ends and returns message, so most checks compare user-facing texts. s.call and
 * s.token act as a second client of the same server, used to plant notes, spend tokens or play
 * another user. Effects that arrive later are polled with s.waitUntil, which idles the main looper
 * and fails after 15 seconds.
 */
package cn.ralberel.app

import androidx.work.WorkInfo
import androidx.work.WorkManager
import cn.ralberel.app.data.ApiFailure
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {
    private val s = StandIn()
    private val m = s.model

    @After fun stop() = s.server.stop()

    /**
     * Returns the new note's eventId once the events flow shows it. With upload, it returns only
     * after the note's syncState is synced, which sharing and generating need. The note is found
     * by its text, so texts must be unique within a test.
     */
    private fun note(text: String, upload: Boolean = true): String {
        s.run { saveEditor(EditorDraft(text, upload = upload)) }
        s.waitUntil { m.events.value.any { it.text == text } }
        val id = m.events.value.first { it.text == text }.eventId
        if (upload) s.waitUntil { m.events.value.any { it.eventId == id && it.syncState == "synced" } }
        return id
    }

    /**
     * Posts a confirmed note as the token's user without going through the app. The default
     * event_id comes from the text's hashCode, and an existing id with revision 2 plays an edit
     * made on another device.
     */
    private fun serverNote(token: String, text: String, id: String = "n-" + text.hashCode(), revision: Int = 1) = s.call("/v1/events", "POST",
        JSONObject().put("schema_version", 1).put("event_id", id).put("revision", revision).put("event_type", "note").put("source_kind", "manual")
            .put("captured_at", "2025-01-01T00:00:00Z").put("occurred_at", JSONObject.NULL).put("timezone", "UTC").put("review_status", "confirmed")
            .put("payload", JSONObject().put("text", text)), token)

    @Test fun registerLogInAndRefusals() {
        assertEquals("账号已创建", s.signIn())
        assertEquals("ann_01", m.session.value!!.username)
        s.run { logout() }
        assertEquals("用户名或密码错误", s.signIn(register = false, password = "password2"))
        assertNull(m.session.value)
        assertEquals("用户名已被注册", s.signIn())
        assertEquals("密码应为 8–128 个字符", s.signIn(password = "short"))
        assertEquals("登录成功", s.signIn(register = false))
    }

    @Test fun expiredTokenIsRefreshedOnceAndARejectedRefreshSignsOut() {
        s.signIn()
        val first = m.session.value!!
        s.server.expireTokens()
        // No message is returned because the expired access token was refreshed once and the call
        // retried, which leaves a new access token in the session.
        assertNull(s.run { loadGroups() })
        val renewed = m.session.value!!
        assertNotEquals(first.accessToken, renewed.accessToken)
        // Another holder spends the refresh token: the app's refresh is refused and it signs out.
        s.call("/v1/auth/refresh", "POST", JSONObject().put("refresh_token", renewed.refreshToken))
        s.server.expireTokens()
        // The refresh token was already spent by s.call, so this expiry cannot be recovered and
        // the model signs out with this message.
        assertEquals("登录已失效，请重新登录", s.run { loadGroups() })
        assertNull(m.session.value)
    }

    @Test fun logoutRevokesOnServerAndAlwaysClearsLocally() {
        s.signIn()
        val token = m.session.value!!.accessToken
        assertEquals("已退出登录", s.run { logout() })
        assertNull(m.session.value)
        // The token from before logout now gets 401. ApiClient throws ApiFailure for it, which
        // runCatching catches so the test can read its status.
        assertEquals(401, runCatching { s.call("/v1/events", token = token) }.exceptionOrNull().let { (it as ApiFailure).status })
        s.signIn(register = false)
        s.server.stop()
        // With the server stopped the revoke request fails, yet the session is still cleared
        // locally.
        assertEquals("已在本机退出，服务端会话因网络问题未能撤销，将按有效期失效", s.run { logout() })
        assertNull(m.session.value)
    }

    @Test fun serverAddressIsValidatedAndLockedWhileSignedIn() {
        assertEquals("地址格式示例 http://127.0.0.1:8765，不含路径和账号", s.run { saveEndpoint("${s.address}/api") })
        assertEquals("请输入完整服务地址", s.run { saveEndpoint("http://bad host") })
        // Surrounding spaces and a trailing slash are accepted, and the session's endpoint then
        // equals the bare address.
        assertEquals("服务地址已保存", s.run { saveEndpoint(" ${s.address}/ ") })
        s.signIn()
        assertEquals(s.address, m.session.value!!.endpoint)
        assertEquals("请退出当前账号后切换服务", s.run { saveEndpoint("http://127.0.0.2:1") })
    }

    @Test fun uploadRunsUniqueSyncWorkUntilSyncedThenDeleteReachesServer() {
        s.signIn()
        val id = note("周五 18:00 交周报")
        // The sync worker runs as unique work named sync: plus the session's accountKey. The wait
        // below ends when one run of it has SUCCEEDED.
        val name = "sync:" + m.session.value!!.accountKey
        s.waitUntil { WorkManager.getInstance(s.app).getWorkInfosForUniqueWork(name).get().any { it.state == WorkInfo.State.SUCCEEDED } }
        val token = m.session.value!!.accessToken
        assertEquals(id, s.call("/v1/events", token = token).getJSONArray("items").getJSONObject(0).getString("event_id"))
        s.run { delete(id) }
        s.waitUntil { m.events.value.isEmpty() && s.call("/v1/events", token = token).getJSONArray("items").length() == 0 }
    }

    @Test fun syncNowPullsOwnNotesOnlyAndAStaleEditBecomesAConflict() {
        s.signIn()
        serverNote(s.token("ann_01", register = false), "另一台手机写的")
        serverNote(s.token("bob_02"), "别人的线索")
        assertEquals("同步完成", s.run { sync() })
        s.waitUntil { m.events.value.isNotEmpty() }
        // single() also fails if bob_02's note came down too.
        val pulled = m.events.value.single()
        assertEquals("另一台手机写的" to "synced", pulled.text to pulled.syncState)
        serverNote(s.token("ann_01", register = false), "别处改过", pulled.eventId, revision = 2)
        // The local edit starts from revision 1 while the server holds revision 2, so its upload
        // must end as conflict.
        s.run { saveEditor(EditorDraft("本机也改了", id = pulled.eventId)) }
        s.waitUntil { m.events.value.singleOrNull()?.syncState == "conflict" }
    }

    @Test fun generateFromSyncedNotesAndFeedback() {
        s.signIn()
        assertEquals("请先确认上传至少一条线索，待状态显示已同步后生成建议", s.run { generate() })
        note("明天 9:30 开会")
        assertEquals("规则演示建议已生成，队友可替换为 AI 服务", s.run { generate() })
        s.waitUntil { m.decisions.value.isNotEmpty() }
        val decision = JSONObject(m.decisions.value.single().body)
        assertEquals("dates", decision.getString("rule"))
        assertTrue(decision.getString("suggestion").contains("9:30"))
        assertEquals("反馈已保存", s.run { feedback(decision.getString("decision_id"), "accept") })
        s.waitUntil { m.decisions.value.any { JSONObject(it.body).optString("feedback") == "accept" } }
    }

    @Test fun groupsCreateInviteJoinDetailShareUnshareRemove() {
        val bob = s.token("bob_02")
        // bob_02, as another client, makes a group and an invite for it and keeps the invite code.
        val code = s.call("/v1/groups/${s.call("/v1/groups", "POST", JSONObject().put("name", "鲍勃的组"), bob).getString("id")}/invites", "POST", token = bob).getString("code")
        s.signIn()
        assertEquals("邀请码无效或已失效", s.run { joinGroup("NOPE1234") })
        assertEquals("已加入测试组", s.run { joinGroup(" $code ") })
        assertEquals("组名应为 1–40 字符", s.run { createGroup("  ") })
        assertEquals("测试组已创建", s.run { createGroup("周末小组") })
        assertEquals(listOf("member", "owner"), m.groups.map { it.role })
        val group = m.groups.single { it.role == "owner" }.id
        s.run { createInvite(group) }
        // bob_02 joins ann's group with the code held in m.invite, so the detail below lists two
        // members.
        s.call("/v1/groups/join", "POST", JSONObject().put("code", m.invite!!.getString("code")), bob)
        val local = note("只在本机", upload = false)
        assertEquals("只能共享已同步的线索", s.run { share(group, local) })
        val synced = note("周六 10:00 爬山")
        assertEquals("所选文字已共享到测试组", s.run { share(group, synced) })
        s.run { openGroup(group) }
        val detail = m.groupDetail!!
        assertEquals("周六 10:00 爬山", detail.getJSONArray("shares").getJSONObject(0).getString("text"))
        val members = detail.getJSONArray("members")
        assertEquals(2, members.length())
        assertEquals("该测试组中的共享已撤回", s.run { unshare(group, synced) })
        // Removing the second listed member leaves one. The shares are already empty after the
        // unshare.
        s.run { removeMember(group, members.getJSONObject(1).getString("id")) }
        assertEquals(1, m.groupDetail!!.getJSONArray("members").length())
        assertEquals(0, m.groupDetail!!.getJSONArray("shares").length())
    }
}
