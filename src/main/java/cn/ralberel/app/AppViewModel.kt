/*
 * Holds the app's screen state and turns user operations into repository, capture and file calls.
 * Repository flows are exposed as StateFlows, and the rest is Compose-observable state that the
 * operations fill in. Nearly every operation runs through action, which lets one operation run at
 * a time behind busy and turns failures into message text. The agent screens hang off
 * selectedWorkId and selectedTaskId: each mutation sets or clears them and then calls loadAgent,
 * which refreshes every agent field from one snapshot. pollAgent repeats that refresh in the
 * background, reporting failures in agentError instead of message.
 */
package cn.ralberel.app

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.ralberel.app.capture.CalendarEntry
import cn.ralberel.app.capture.CaptureService
import cn.ralberel.app.data.API_ORIGIN
import cn.ralberel.app.data.AppUpdater
import cn.ralberel.app.data.Group
import cn.ralberel.app.data.LocalEvent
import cn.ralberel.app.data.itemObjects
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class AppViewModel(application: Application) : AndroidViewModel(application) {
    val updater = AppUpdater(application, viewModelScope)
    val repository = (application as RalberelApp).repository
    private val capture = CaptureService(application)
    val session = repository.session
    /**
     * WhileSubscribed(5_000) keeps the upstream collection alive for five seconds after the last
     * collector leaves; until the repository emits, collectors see the given initial values.
     */
    val events = repository.events.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val decisions = repository.decisions.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val endpoint = repository.endpoint.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), API_ORIGIN)
    val theme = repository.theme.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), "system")
    /**
     * Written only inside action; both action and pollAgent read it as a gate.
     */
    var busy by mutableStateOf(false); private set
    var message by mutableStateOf<String?>(null)
    var editor by mutableStateOf<EditorDraft?>(null)
    var calendarEntries by mutableStateOf<List<CalendarEntry>?>(null)
    var groups by mutableStateOf<List<Group>>(emptyList()); private set
    var groupDetail by mutableStateOf<JSONObject?>(null); private set
    var invite by mutableStateOf<JSONObject?>(null); private set
    var agentWorks by mutableStateOf<List<JSONObject>>(emptyList()); private set
    var agentCapabilities by mutableStateOf<List<JSONObject>>(emptyList()); private set
    var agentTasks by mutableStateOf<List<JSONObject>>(emptyList()); private set
    var agentWork by mutableStateOf<JSONObject?>(null); internal set
    var agentTask by mutableStateOf<JSONObject?>(null); internal set
    var agentReceipt by mutableStateOf<JSONObject?>(null); internal set
    var agentMode by mutableStateOf("正在连接"); private set
    var agentError by mutableStateOf<String?>(null); private set
    var selectedWorkId by mutableStateOf<String?>(null); internal set
    /**
     * A plain field, not observable state, because it is only compared inside loadAgent to detect
     * a selection change during a fetch.
     */
    internal var selectedTaskId: String? = null
    /**
     * Pairs the sorted event ids of the last unfinished generate call with the request id used for
     * it, so a retry over the same set sends the same id.
     */
    private var generationRequest: Pair<List<String>, String>? = null
    /**
     * Prevents polls from overlapping; action does not check it.
     */
    private var pollingAgent = false

    /**
     * A call made while busy is dropped, not queued. On the main thread viewModelScope starts the
     * block immediately, so busy becomes true before this call returns.
     */
    fun action(block: suspend () -> Unit) {
        if (busy) return
        viewModelScope.launch {
            busy = true
            // TimeoutCancellationException extends CancellationException, so it must be caught
            // first or timeouts would be rethrown. Other cancellations are rethrown to keep
            // coroutine cancellation working. IOException gets a network message, any other
            // exception shows its own message, and finally always releases busy.
            try { block() } catch (_: TimeoutCancellationException) { message = "操作超时，请检查网络或定位设置后重试" } catch (error: CancellationException) { throw error } catch (_: java.io.IOException) { message = "连接失败，已保留本地数据。请检查服务地址和网络后重试" } catch (error: Exception) { message = error.message ?: "操作未完成，请重试" } finally { busy = false }
        }
    }

    /**
     * Clears everything tied to the previous account, including the selections loadAgent compares
     * against, and puts the agent status label back to its connecting text.
     */
    fun resetForAccount() {
        groups = emptyList(); groupDetail = null; invite = null; editor = null; calendarEntries = null; generationRequest = null
        agentWorks = emptyList(); agentCapabilities = emptyList(); agentTasks = emptyList(); agentWork = null; agentTask = null; agentReceipt = null
        selectedWorkId = null; selectedTaskId = null; agentError = null; agentMode = "正在连接"
    }

    // 仅在已登录且非离线时读取事项快照；读取期间账号或所选事项、任务发生变化时丢弃结果。
    internal suspend fun loadAgent() {
        val accountKey = session.value?.accountKey ?: return
        if (session.value?.endpoint == "offline") return
        // The ids are copied before the suspending fetch so the check below can tell whether the
        // user changed selection meanwhile.
        val taskId = selectedTaskId
        val workId = selectedWorkId
        val snapshot = repository.agentSnapshot(taskId, workId)
        if (accountKey != session.value?.accountKey || taskId != selectedTaskId || workId != selectedWorkId) return
        agentWorks = snapshot.itemObjects("works")
        agentCapabilities = snapshot.itemObjects("subagents")
        agentTasks = snapshot.itemObjects("tasks")
        agentWork = snapshot.optJSONObject("work")
        agentTask = snapshot.optJSONObject("task")
        agentReceipt = snapshot.optJSONObject("action")
        val health = snapshot.getJSONObject("health")
        // A provider of "mock" gets the simulated-model label; any other provider shows the
        // reported model name.
        agentMode = if (health.optString("provider") == "mock") "模拟模型 · 验证流程" else "真实模型 · ${health.optString("model")}"
        agentError = null
    }

    // 后台轮询使用独立状态展示网络问题，失败不覆盖本地事项，也不触发前台操作忙碌锁。
    suspend fun pollAgent() {
        // A poll is skipped while a foreground action or another poll is running. Because it does
        // not go through action, a failure here never touches busy or message, and the previous
        // agent state stays on screen.
        if (busy || pollingAgent) return
        pollingAgent = true
        try {
            loadAgent()
        } catch (error: CancellationException) {
            throw error
        } catch (_: java.io.IOException) {
            agentError = "暂时无法连接。已有任务仍保存在服务端，恢复网络后可继续。"
        } catch (error: Exception) {
            agentError = error.message ?: "事项状态读取失败"
        } finally {
            pollingAgent = false
        }
    }

    fun refreshAgent() = action { loadAgent() }

    fun selectAgentWork(id: String) = action {
        // The old work, task and receipt are cleared before loading so the previous work's details
        // are not shown. Clearing selectedTaskId also makes any in-flight load for the old
        // selection discard its result.
        selectedWorkId = id; selectedTaskId = null; agentWork = null; agentTask = null; agentReceipt = null
        loadAgent()
    }

    fun selectAgentTask(task: JSONObject) = action {
        // The task object must carry id and work_id; a missing key throws JSONException, which
        // action shows as the message.
        selectedTaskId = task.getString("id"); selectedWorkId = task.getString("work_id"); agentWork = null; agentTask = null; agentReceipt = null
        loadAgent()
    }

    fun createAgentWork(title: String, plugin: String) = action {
        if (title.isBlank()) throw IllegalStateException("事项名称不能为空")
        val result = repository.agentMutation(
            "works",
            JSONObject().put("request_id", UUID.randomUUID().toString()).put("title", title).put("plugin", plugin),
        )
        selectedWorkId = result.getJSONObject("work").getString("id"); selectedTaskId = null; loadAgent()
    }

    fun startAgentTask(instruction: String, selected: List<LocalEvent>) = action {
        val work = selectedWorkId ?: throw IllegalArgumentException("请先创建或选择事项")
        // Checks run in order: a work is selected, the instruction is non-blank and at least one
        // event is chosen, every event is synced and belongs to the current account, and at most
        // ten are chosen. For example, eleven synced events pass the first checks and fail on the
        // count.
        if (instruction.isBlank() || selected.isEmpty()) throw IllegalStateException("请填写要求，并选择允许使用的已同步线索")
        val account = session.value?.accountKey
        if (!selected.all { it.accountKey == account && it.syncState == "synced" }) throw IllegalStateException("线索尚未同步或账号已变化")
        if (selected.size > 10) throw IllegalStateException("一次最多选择10条线索")
        // Each reference pins an event to its revision, so the task is tied to that exact content.
        val refs = JSONArray(selected.map { JSONObject().put("event_id", it.eventId).put("revision", it.revision) })
        val result = repository.agentMutation(
            "tasks",
            JSONObject().put("request_id", UUID.randomUUID().toString())
                .put("work_id", work)
                .put("instruction", instruction)
                .put("events", refs),
        )
        selectedTaskId = result.getJSONObject("task").getString("id"); agentTask = null; agentReceipt = null; loadAgent()
    }

    fun respondAgent(kind: String, answer: String = "") = action {
        // requireNotNull throws IllegalArgumentException when no task is loaded, which action
        // turns into a message.
        val task = requireNotNull(agentTask)
        val interaction = task.getJSONObject("interaction")
        val body = JSONObject().put("event_id", UUID.randomUUID().toString())
            .put("expected_revision", task.getInt("revision"))
            .put("output_version", interaction.getInt("output_version"))
            .put("kind", kind)
        // Only the listed kinds add an id field; any other kind sends just the event id, revision,
        // output version and kind.
        when (kind) {
            "answer" -> {
                if (answer.isBlank()) throw IllegalStateException("请填写回答")
                body.put("question_id", interaction.getString("question_id")).put("answer", answer)
            }
            "accept_state" -> body.put("proposal_id", interaction.getString("proposal_id"))
            "reject_state" -> body.put("proposal_id", interaction.getString("proposal_id"))
            "authorize_action" -> body.put("action_id", interaction.getString("action_id"))
            "reject_action" -> body.put("action_id", interaction.getString("action_id"))
        }
        repository.agentMutation("tasks/${task.getString("id")}/responses", body)
        loadAgent()
    }

    fun controlAgent(kind: String, text: String = "") = action {
        val task = requireNotNull(agentTask)
        val body = JSONObject().put("event_id", UUID.randomUUID().toString())
            .put("expected_revision", task.getInt("revision"))
            .put("kind", kind)
        // Only "revise" needs text; every other kind sends the base fields alone.
        if (kind == "revise") {
            if (text.isBlank()) throw IllegalStateException("请填写补充要求")
            body.put("message", text)
        }
        repository.agentMutation("tasks/${task.getString("id")}/actions", body)
        loadAgent()
    }

    fun previewCalendar(itemId: String, end: String) = action {
        val work = requireNotNull(agentWork)
        // end must parse as an ISO local date-time. It is read in the device's default zone and
        // sent with its offset; text that does not parse throws, and action shows the error.
        val endAt = LocalDateTime.parse(end.trim()).atZone(ZoneId.systemDefault()).toOffsetDateTime().toString()
        val result = repository.agentMutation(
            "works/${work.getString("id")}/action-proposals",
            JSONObject().put("event_id", UUID.randomUUID().toString())
                .put("expected_state_version", work.getInt("memory_version"))
                .put("item_id", itemId)
                .put("end", endAt)
                .put("tool", "calendar.export"),
        )
        // The proposal comes back as a task, which becomes the selection so its detail loads next.
        selectedTaskId = result.getJSONObject("task").getString("id"); agentTask = null; agentReceipt = null; loadAgent()
    }

    fun reconcileAgent() = action {
        val receipt = requireNotNull(agentReceipt)
        val id = receipt.getString("id")
        // Reconciliation sends an empty body; only the receipt id in the path matters.
        repository.agentMutation("actions/$id/reconcile", JSONObject())
        loadAgent()
    }

    fun saveAgentCalendar(uri: android.net.Uri, actionId: String) = action {
        val calendar = repository.agentCalendar(actionId)
        // The file write runs on the IO dispatcher because the content resolver stream blocks.
        withContext(Dispatchers.IO) {
            getApplication<Application>().contentResolver.openOutputStream(uri)?.use { it.write(calendar.getString("content").toByteArray()) }
        }
        message = "日历文件已保存，请在日历应用中导入；保存文件不代表导入完成。"
    }

    /**
     * The username is trimmed but the password is sent as typed.
     */
    fun login(username: String, password: String, register: Boolean) = action { repository.authenticate(username.trim(), password, register); message = if (register) "账号已创建" else "登录成功" }
    fun offline() = action { repository.enterOffline() }
    /**
     * Local state is reset whether or not the server revoked the session; the returned flag only
     * picks the message.
     */
    fun logout() = action { val revoked = repository.logout(); resetForAccount(); message = if (revoked) "已退出登录" else "已在本机退出，服务端会话因网络问题未能撤销，将按有效期失效" }
    fun saveEndpoint(value: String) = action { repository.setEndpoint(value); message = "服务地址已保存" }
    fun setTheme(value: String) = action { repository.setTheme(value) }
    /**
     * The OCR text becomes a new draft with source "screenshot_ocr" and type "message", keeping
     * the image URI.
     */
    fun recognize(uri: android.net.Uri) = action { val text = capture.recognize(uri); editor = EditorDraft(text, "screenshot_ocr", "message", imageUri = uri) }
    fun readCalendar() = action { calendarEntries = capture.calendar() }
    fun location() = action {
        val point = capture.location()
        // Locale.US forces a dot as the decimal separator. Coordinates get four decimals, accuracy
        // is rounded to whole metres, and the sample time prints as an ISO instant.
        val text = String.format(Locale.US, "位置 %.4f, %.4f\n估计精度 %.0f 米\n定位采样 %s", point.latitude, point.longitude, point.accuracy, Instant.ofEpochMilli(point.time))
        editor = EditorDraft(text, "location", "location", occurredAt = Instant.ofEpochMilli(point.time).toString())
    }
    fun notifyTest() = action { capture.notifyTest(); message = "手机通知已发出，请人工检查穿戴设备是否收到" }

    fun edit(event: LocalEvent) {
        // Only events that are not pending or failed can be edited. The last draft argument is
        // true when the server has seen at least one revision.
        if (event.syncState == "pending" || event.syncState == "failed") {
            message = "请先同步这条线索，再修改内容"
            return
        }
        editor = EditorDraft(event.text, event.sourceKind, event.eventType, event.eventId, event.consentToUpload, event.occurredAt, event.serverRevision > 0)
    }

    fun saveEditor(value: EditorDraft) = action {
        repository.saveEvent(value.text, value.source, value.type, value.upload, value.id, value.occurredAt)
        editor = null
        // An upload draft saved while offline reports local storage, an online one reports waiting
        // for upload, and a non-upload draft always reports local storage.
        message = if (value.upload) if (session.value?.endpoint == "offline") "已保存在本机" else "已保存，等待网络上传" else "已保存在本机"
    }
    fun upload(id: String) = action { repository.uploadEvent(id); message = "已加入上传队列" }
    fun delete(id: String) = action { repository.removeEvent(id); message = "已移除线索，已上传内容将同步删除" }
    /**
     * Local changes are pushed before remote state is refreshed.
     */
    fun sync() = action { repository.sync(); repository.refreshRemote(); message = "同步完成" }
    fun generate() = action {
        repository.sync()
        // Takes the first ten synced events in list order and sorts their ids, so the same set
        // compares equal whatever its order.
        val ids = events.value.filter { it.syncState == "synced" }.take(10).map { it.eventId }.sorted()
        if (ids.isEmpty()) throw IllegalStateException("请先确认上传至少一条线索，待状态显示已同步后生成建议")
        // The pair is cleared only after success. If ids a and b fail, a retry with a and b reuses
        // the same UUID, while a retry with a and c gets a new one.
        val request = generationRequest?.takeIf { it.first == ids } ?: (ids to UUID.randomUUID().toString()).also { generationRequest = it }
        repository.generate(ids, request.second)
        generationRequest = null
        message = "规则演示建议已生成，队友可替换为 AI 服务"
    }
    fun feedback(id: String, value: String) = action { repository.feedback(id, value); repository.refreshRemote(); message = "反馈已保存" }

    fun loadGroups() = action { groups = repository.groups() }
    /**
     * After creating or joining, the group list is fetched again rather than patched locally.
     */
    fun createGroup(name: String) = action { repository.createGroup(name); groups = repository.groups(); message = "测试组已创建" }
    fun joinGroup(code: String) = action { repository.joinGroup(code); groups = repository.groups(); message = "已加入测试组" }
    /**
     * Opening a group clears any invite shown for a previously opened group.
     */
    fun openGroup(id: String) = action { groupDetail = repository.groupDetail(id); invite = null }
    fun createInvite(id: String) = action { invite = repository.invite(id) }
    /**
     * After a removal the detail is fetched again so the member list matches the server.
     */
    fun removeMember(groupId: String, memberId: String) = action { repository.removeMember(groupId, memberId); groupDetail = repository.groupDetail(groupId) }
    fun share(groupId: String, eventId: String) = action { repository.share(groupId, eventId); message = "所选文字已共享到测试组" }
    fun unshare(groupId: String, eventId: String) = action { repository.unshare(groupId, eventId); message = "该测试组中的共享已撤回" }
}
