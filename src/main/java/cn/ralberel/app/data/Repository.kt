/*
 * Keeps the signed-in session, user settings, the local event and decision tables and the server
 * API consistent for one account at a time. The session lives in a StateFlow loaded from
 * SessionStore, and the events and decisions flows switch to the current account whenever it
 * changes. Each public method that touches the database or network runs under one Mutex, and
 * authenticated, which refreshes tokens on a 401, is only called with that lock held. Event edits
 * are written locally first and then handed to SyncWorker through unique work named "sync:" plus
 * the account key. Agent commands are stored before sending, so an unconfirmed command blocks a
 * repeat of the same path.
 */
package cn.ralberel.app.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.time.Instant
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * The context is used for the session store, the settings data store and WorkManager, so it should
 * outlive the repository.
 */
class Repository(private val context: Context, val database: AppDatabase) {
    private val sessions = SessionStore(context)
    private val api = ApiClient()
    /**
     * Mutex is not reentrant, so code holding it calls only private helpers such as authenticated
     * and sendAgentCommand. Calling another public locked method from inside it would suspend
     * forever.
     */
    private val mutex = Mutex()
    /**
     * The stored session is read synchronously when the repository is built, so observers see it
     * before any coroutine runs.
     */
    private val sessionState = MutableStateFlow(sessions.load())
    val session: StateFlow<UserSession?> = sessionState.asStateFlow()
    private val settings = context.settingsDataStore
    /**
     * When no endpoint has been saved, API_ORIGIN is used.
     */
    val endpoint = settings.data.map { it[Keys.endpoint] ?: API_ORIGIN }
    val theme = settings.data.map { it[Keys.theme] ?: "system" }
    /**
     * flatMapLatest cancels the previous account's database observation on each session change,
     * and a null session emits an empty list, so no rows from a signed-out account stay visible.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val events = session.flatMapLatest { current ->
        if (current == null) flowOf(emptyList()) else database.events().observe(current.accountKey)
    }
    @OptIn(ExperimentalCoroutinesApi::class)
    val decisions = session.flatMapLatest { current ->
        if (current == null) flowOf(emptyList()) else database.decisions().observe(current.accountKey)
    }

    /**
     * A session keeps the endpoint it logged in with, so switching is only allowed while signed
     * out.
     */
    suspend fun setEndpoint(value: String) {
        if (session.value != null) {
            throw IllegalStateException("请退出当前账号后切换服务")
        }
        // The stored value is whatever validateEndpoint returns, not the raw input.
        val address = ApiClient.validateEndpoint(value)
        settings.edit { it[Keys.endpoint] = address }
    }

    suspend fun setTheme(value: String) {
        settings.edit { it[Keys.theme] = value }
    }

    /**
     * Serves both login or register and token refresh responses. It expects user.id,
     * user.username, access_token and refresh_token, and getJSONObject or getString throws
     * JSONException when any of them is missing. The endpoint is stamped from the caller, not read
     * from the response.
     */
    private fun parseSession(data: JSONObject, endpoint: String): UserSession {
        val user = data.getJSONObject("user")
        return UserSession(
            user.getString("id"),
            user.getString("username"),
            data.getString("access_token"),
            data.getString("refresh_token"),
            endpoint
        )
    }

    /**
     * The session is persisted before the flow changes, so a collector reacting to the new value
     * finds it already saved.
     */
    private fun publishSession(value: UserSession) {
        sessions.save(value)
        sessionState.value = value
    }

    /**
     * Validation returns an error message or null, and a message is thrown before any request is
     * made. The endpoint is read once and recorded in the new session.
     */
    suspend fun authenticate(username: String, password: String, register: Boolean) = mutex.withLock {
        Validation.credentials(username, password)?.let { throw IllegalArgumentException(it) }
        val server = endpoint.first()
        val path = if (register) "/v1/auth/register" else "/v1/auth/login"
        val body = JSONObject().put("username", username).put("password", password)
        val data = api.call(server, path, "POST", body)
        publishSession(parseSession(data, server))
    }

    /**
     * The literal "offline" marks this session as the endpoint value, with empty tokens, and the
     * server-facing methods check that value before calling the API.
     */
    suspend fun enterOffline() = mutex.withLock {
        publishSession(UserSession("offline", "离线体验", "", "", "offline"))
    }

    // On a 401 the tokens are refreshed once and the request is retried; a rejected refresh signs out.
    private suspend fun authenticated(path: String, method: String = "GET", body: JSONObject? = null): JSONObject {
        // Works on a snapshot of the session. If a refresh publishes a new session, the retry uses
        // the refreshed copy, not this one.
        val original = session.value ?: throw IllegalArgumentException("请先登录")
        if (original.endpoint == "offline") {
            throw IllegalStateException("离线体验不连接服务器，请使用测试账号登录")
        }
        return try {
            api.call(original.endpoint, path, method, body, original.accessToken)
        } catch (error: ApiFailure) {
            // Only a 401 starts a refresh, and every other API failure reaches the caller
            // unchanged.
            if (error.status != 401) throw error
            val refreshed = try {
                parseSession(
                    api.call(
                        original.endpoint,
                        "/v1/auth/refresh",
                        "POST",
                        JSONObject().put("refresh_token", original.refreshToken)
                    ),
                    original.endpoint
                )
            } catch (refreshError: ApiFailure) {
                // Only a 401 from the refresh endpoint signs out. Other refresh failures keep the
                // session so a later call can try again.
                if (refreshError.status == 401) {
                    sessions.clear()
                    sessionState.value = null
                    WorkManager.getInstance(context).cancelUniqueWork("sync:${original.accountKey}")
                }
                throw refreshError
            }
            // The retry's own failure, including a second 401, propagates without another refresh.
            publishSession(refreshed)
            api.call(refreshed.endpoint, path, method, body, refreshed.accessToken)
        }
    }

    /**
     * Returns true when no session exists, and false only when the remote logout failed with an
     * IOException or ApiFailure. Other exceptions still propagate after the finally block clears
     * local state.
     */
    suspend fun logout(): Boolean = mutex.withLock {
        val active = session.value ?: return true
        // 无论远端是否注销成功，都清除本地会话
        val remoteDisconnected = try {
            if (active.endpoint == "offline") true else try {
                authenticated("/v1/auth/logout", "POST")
                true
            } catch (e: IOException) {
                false
            } catch (e: ApiFailure) {
                false
            }
        } finally {
            // Runs in finally so pending sync work and the stored session are dropped even if the
            // remote call threw something unexpected.
            WorkManager.getInstance(context).cancelUniqueWork("sync:" + active.accountKey)

            sessions.clear()
            sessionState.value = null
        }
        remoteDisconnected
    }

    // 本地保存先写数据库；需要上传时再安排后台同步。
    // existingId 用于编辑已有线索，沿用其 eventId。
    suspend fun saveEvent(
        text: String,
        source: String,
        type: String,
        upload: Boolean,
        existingId: String? = null,
        occurredAt: String? = null
    ): LocalEvent = mutex.withLock {
        Validation.eventText(text)?.let { throw IllegalArgumentException(it) }

        val active = session.value ?: throw IllegalArgumentException("请先登录或进入离线体验")

        // With no existingId, or an id not found for this account, previous is null and the event
        // is treated as new with a fresh UUID.
        val previous = existingId?.let { database.events().get(active.accountKey, it) }
        // Edits are refused while an upload is queued or has failed, so an in-flight revision is
        // not overwritten.
        val synchronizing = previous?.syncState == "pending" || previous?.syncState == "failed"
        check(!synchronizing) { "请先完成这条线索的同步，再修改内容" }

        // Example: a local-only event with serverRevision 0 saved with upload false stays "local"
        // at revision 1. An event confirmed at revision 3 is queued as revision 4 even when upload
        // is false, unless the session is offline.
        val confirmedRevision = previous?.serverRevision ?: 0
        val shouldQueue = (upload || confirmedRevision > 0) && active.endpoint != "offline"
        // Source, type and capture time keep their first values. A new occurredAt replaces the old
        // one, and null keeps it.
        val event = LocalEvent(
            accountKey = active.accountKey,
            eventId = previous?.eventId ?: UUID.randomUUID().toString(),
            revision = if (confirmedRevision > 0) confirmedRevision + 1 else 1,
            text = text.trim(),
            sourceKind = previous?.sourceKind ?: source,
            eventType = previous?.eventType ?: type,
            capturedAt = previous?.capturedAt ?: Instant.now().toString(),
            occurredAt = occurredAt ?: previous?.occurredAt,
            syncState = if (shouldQueue) "pending" else "local",
            consentToUpload = shouldQueue,
            serverRevision = confirmedRevision
        )

        database.events().save(event)
        if (shouldQueue) scheduleSync(active.accountKey)
        event
    }

    /**
     * APPEND_OR_REPLACE chains this request after any unfinished sync for the account, or replaces
     * a failed or cancelled chain. It runs only when connected, and retries back off exponentially
     * from 15 seconds.
     */
    fun scheduleSync(accountKey: String) {
        val request = OneTimeWorkRequestBuilder<SyncWorker>()
            .setInputData(workDataOf("account" to accountKey))
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
            .build()

        WorkManager.getInstance(context)
            .enqueueUniqueWork("sync:" + accountKey, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
    }

    /**
     * Pushes the pending local events to the server under the mutex and records each outcome
     * in the database. A failed event is marked "conflict" or "failed" and the error is rethrown.
     */
    suspend fun sync(expectedAccount: String? = null) = mutex.withLock {
        // Does nothing when signed out, offline, or when the work was queued for a different
        // account than the current one, so stale work cannot push another user's rows.
        val active = session.value
        if (
            active == null ||
            active.endpoint == "offline" ||
            (expectedAccount != null && expectedAccount != active.accountKey)
        ) {
            return@withLock
        }
        // The first failure rethrows and ends the loop, so later events keep their pending state
        // for the next run.
        for (event in database.events().pending(active.accountKey)) {
            try {
                if (event.deleted) {
                    authenticated("/v1/events/${event.eventId}", "DELETE")
                    database.events().remove(active.accountKey, event.eventId)
                } else {
                    authenticated("/v1/events", "POST", event.toPayload())
                    // A successful post records the sent revision as both the local and the
                    // confirmed server revision.
                    database.events().mark(active.accountKey, event.eventId, event.revision, "synced", event.revision)
                }
            } catch (error: Exception) {
                // 409 and 422 become "conflict". Anything else, including network errors, becomes
                // "failed". The last confirmed serverRevision is kept in both cases.
                val status = if (error is ApiFailure && error.status in listOf(409, 422)) "conflict" else "failed"
                database.events().mark(
                    active.accountKey,
                    event.eventId,
                    event.revision,
                    status,
                    event.serverRevision
                )
                throw error
            }
        }
    }

    suspend fun uploadEvent(id: String) {
        mutex.withLock {
            // requireNotNull throws IllegalArgumentException when signed out or when the id is
            // unknown for the account.
            val session = requireNotNull(session.value)
            check(session.endpoint != "offline") { "\u8bf7\u767b\u5f55\u6d4b\u8bd5\u8d26\u53f7\u540e\u4e0a\u4f20" }
            val event = requireNotNull(database.events().get(session.accountKey, id))
            // A conflicting event cannot be queued again. It must first be replaced by the server
            // copy, which refreshRemote does.
            check(event.syncState != "conflict") { "\u7248\u672c\u51b2\u7a81\uff0c\u8bf7\u5148\u4ece\u4e91\u7aef\u6062\u590d\u8fd9\u6761\u8bb0\u5f55" }
            database.events().save(event.copy(syncState = "pending", consentToUpload = true))
            scheduleSync(session.accountKey)
        }
    }

    /**
     * The account's stored decisions are cleared in both deleting branches, and refreshRemote
     * reloads them from the server.
     */
    suspend fun removeEvent(id: String) {
        mutex.withLock {
            val session = requireNotNull(session.value)
            val event = database.events().get(session.accountKey, id)
            when {
                // Nothing stored under this id, so there is nothing to remove.
                event == null -> Unit
                // Never uploaded and not marked for upload: delete locally only.
                event.serverRevision <= 0 && !event.consentToUpload -> {
                    database.events().remove(session.accountKey, id)
                    database.decisions().clear(session.accountKey)
                }
                // Known to the server: mark as deleted and let the sync push the removal.
                else -> {
                    // The row stays as a pending tombstone until sync sends the DELETE and then
                    // removes it.
                    database.events().save(event.copy(syncState = "pending", consentToUpload = true, deleted = true))
                    scheduleSync(session.accountKey)
                    database.decisions().clear(session.accountKey)
                }
            }
        }
    }

    // Syncs events and decisions from the server into the local database.
    // Local events that are still pending, failed or deleted are left untouched.
    suspend fun refreshRemote() = mutex.withLock {
        // Returns without a request when signed out or offline.
        val current = session.value ?: return@withLock
        if (current.endpoint == "offline") return@withLock
        val owner = current.accountKey
        val eventsBody = authenticated("/v1/events")
        val serverEvents = eventsBody.itemObjects()
        val serverIds = serverEvents.map { it.getString("event_id") }.toSet()
        val localEvents = database.events()
        // Rows the server no longer lists are dropped only when they are synced or conflicting.
        // Local, pending and failed rows survive.
        localEvents.all(owner).forEach { local ->
            if (local.syncState in listOf("synced", "conflict") && local.eventId !in serverIds) {
                localEvents.remove(owner, local.eventId)
            }
        }
        serverEvents.forEach { item ->
            val existing = localEvents.get(owner, item.getString("event_id"))
            // Server copies never overwrite unsent local changes. A conflicting row is overwritten
            // here and reset to "synced".
            if (existing?.syncState in listOf("pending", "failed") || existing?.deleted == true) {
                return@forEach
            }
            // Arguments are positional, and the server revision fills both revision and
            // serverRevision, marking the row as confirmed.
            localEvents.save(
                LocalEvent(
                    owner,
                    item.getString("event_id"),
                    item.getInt("revision"),
                    item.getString("event_type"),
                    item.getString("source_kind"),
                    item.getJSONObject("payload").getString("text"),
                    item.getString("captured_at"),
                    if (item.isNull("occurred_at")) null else item.getString("occurred_at"),
                    item.getString("timezone"),
                    "synced",
                    true,
                    false,
                    item.getInt("revision"),
                )
            )
        }
        val decisionsBody = authenticated("/v1/decisions")
        val serverDecisions = decisionsBody.itemObjects()
        val localDecisions = database.decisions()
        // Decisions are replaced wholesale, but only after the fetch succeeds. A failure above
        // leaves the old decisions in place, although the event changes are already saved.
        localDecisions.clear(owner)
        serverDecisions.forEach { item ->
            localDecisions.save(LocalDecision(owner, item.getString("decision_id"), item.toString()))
        }
    }

    suspend fun generate(ids: List<String>, requestId: String): Unit = mutex.withLock {
        val user = requireNotNull(session.value)
        // An empty id list is refused before any request.
        check(ids.isNotEmpty()) { "请先保存至少一条线索" }
        check(user.endpoint != "offline") { "请登录并上传线索后调用联调建议服务" }
        val body = JSONObject().put("request_id", requestId).put("event_ids", JSONArray(ids))
        val response = authenticated("/v1/decisions/generate", "POST", body)
        // The whole response is stored as the decision's JSON, keyed by its decision_id.
        database.decisions().save(LocalDecision(user.accountKey, response.getString("decision_id"), response.toString()))
    }

    suspend fun feedback(id: String, action: String): JSONObject = mutex.withLock {
        authenticated("/v1/decisions/$id/feedback", "PUT", JSONObject().put("action", action))
    }

    suspend fun groups(): List<Group> = mutex.withLock {
        // With no session the endpoint is null, so the call reaches authenticated, which throws.
        val endpoint = session.value?.endpoint
        // Offline sessions have no server-side groups.
        if (endpoint == "offline") return@withLock emptyList()
        authenticated("/v1/groups").itemObjects().map {
            Group(it.getString("id"), it.getString("name"), it.getString("role"))
        }
    }

    suspend fun createGroup(name: String): JSONObject = mutex.withLock {
        // The length is counted after trimming, in UTF-16 chars, and the trimmed name is what gets
        // sent.
        require(name.trim().length in 1..40) { "组名应为 1–40 字符" }
        authenticated("/v1/groups", "POST", JSONObject().put("name", name.trim()))
    }

    // Group operations of the repository: joining a group, reading its details,
    // inviting, removing a member, and sharing or unsharing an event. Each call
    // runs under the repository mutex.
    suspend fun joinGroup(code: String): JSONObject = mutex.withLock {
        authenticated("/v1/groups/join", "POST", JSONObject().put("code", code.trim()))
    }

    suspend fun groupDetail(id: String): JSONObject = mutex.withLock {
        authenticated("/v1/groups/$id")
    }

    suspend fun invite(id: String): JSONObject = mutex.withLock {
        authenticated("/v1/groups/$id/invites", "POST")
    }

    suspend fun removeMember(groupId: String, userId: String): JSONObject = mutex.withLock {
        authenticated("/v1/groups/$groupId/members/$userId", "DELETE")
    }

    suspend fun share(groupId: String, eventId: String): JSONObject = mutex.withLock {
        authenticated("/v1/groups/$groupId/shares", "POST", JSONObject().put("event_id", eventId))
    }

    suspend fun unshare(groupId: String, eventId: String): JSONObject = mutex.withLock {
        authenticated("/v1/groups/$groupId/shares/$eventId", "DELETE")
    }

    // Call while already holding mutex.
    private suspend fun sendAgentCommand(command: AgentCommand): JSONObject {
        // Guards against the account changing between queueing a command and sending it.
        val currentAccount = session.value?.accountKey
        if (currentAccount != command.accountKey) error("账号已变化，请重新打开事项")
        try {
            val result = authenticated(command.path, "POST", JSONObject(command.body))
            // The command is removed only after success. A network error leaves it stored, which
            // blocks agentMutation for that path until agentSnapshot resends it.
            database.agentCommands().remove(command.accountKey, command.path)
            return result
        } catch (error: ApiFailure) {
            // Rejected requests will never succeed, so the pending command is dropped.
            if (error.status in listOf(400, 403, 404, 409, 422)) {
                database.agentCommands().remove(command.accountKey, command.path)
            }
            throw error
        }
    }

    /**
     * Pending commands are keyed by account and path, so a second mutation on the same path is
     * refused while the first is unresolved.
     */
    suspend fun agentMutation(path: String, body: JSONObject): JSONObject = mutex.withLock {
        val accountKey = requireNotNull(session.value).accountKey
        val pendingPath = "/v1/agent/$path"
        database.agentCommands().get(accountKey, pendingPath)?.let {
            throw IllegalStateException("上次操作结果尚未确定，请刷新以核对原请求")
        }
        val command = AgentCommand(accountKey, pendingPath, body.toString())
        database.agentCommands().save(command)
        sendAgentCommand(command)
    }

    suspend fun agentSnapshot(taskId: String?, workId: String?): JSONObject {
        return mutex.withLock {
            val account = requireNotNull(session.value).accountKey
            // Send the queued agent commands of this account before reading the state.
            database.agentCommands().all(account).forEach { sendAgentCommand(it) }
            JSONObject()
                .put("account", account)
                .put("health", authenticated("/v1/agent/health"))
                .put("subagents", authenticated("/v1/agent/subagents").getJSONArray("subagents"))
                .put("works", authenticated("/v1/agent/works").getJSONArray("works"))
                .put("tasks", authenticated("/v1/agent/tasks").getJSONArray("tasks"))
                .apply {
                    workId?.let { put("work", authenticated("/v1/agent/works/$it").getJSONObject("work")) }
                    taskId?.let {
                        val task = authenticated("/v1/agent/tasks/$it").getJSONObject("task")
                        put("task", task)
                        val interaction = task.optJSONObject("interaction")
                        // The action is fetched only when the task's interaction is an
                        // action_proposal carrying an action_id.
                        if (interaction?.optString("kind") == "action_proposal") {
                            val actionId = interaction.getString("action_id")
                            put("action", authenticated("/v1/agent/actions/$actionId").getJSONObject("action"))
                        }
                    }
                }
        }
    }

    /**
     * A read-only call, still serialized with everything else through the mutex.
     */
    suspend fun agentCalendar(actionId: String): JSONObject =
        mutex.withLock { authenticated("/v1/agent/actions/$actionId/calendar") }
}
