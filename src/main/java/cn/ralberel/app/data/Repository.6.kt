package cn.ralberel.app.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * One mutex serializes every network call here, so requests never overlap, even across methods.
 */
class Repository(
    private val database: AppDatabase,
    val session: StateFlow<UserSession?>,
    val endpoint: Flow<String>,
    private val mutex: Mutex = Mutex(),
) {
    /**
     * Follows the current session; a session change cancels the old account's query, and no
     * session yields an empty list.
     */
    val decisions: Flow<List<LocalDecision>> =
        session.flatMapLatest { current ->
            current?.let { database.decisions().observe(it.accountKey) } ?: flowOf(emptyList())
        }

    suspend fun generate(ids: List<String>, requestId: String): Unit = mutex.withLock {
        // Throws when nobody is signed in, before any request is made.
        val user = requireNotNull(session.value)
        check(ids.isNotEmpty()) { "请先保存至少一条线索" }
        check(user.endpoint != "offline") { "请登录并上传线索后调用联调建议服务" }
        val body = JSONObject().put("request_id", requestId).put("event_ids", JSONArray(ids))
        val response = authenticated("/v1/decisions/generate", "POST", body)
        // Stores the full response JSON under the session's account, keyed by the returned
        // decision_id.
        database.decisions().save(LocalDecision(user.accountKey, response.getString("decision_id"), response.toString()))
    }

    suspend fun feedback(id: String, action: String): JSONObject = mutex.withLock {
        authenticated("/v1/decisions/$id/feedback", "PUT", JSONObject().put("action", action))
    }

    suspend fun groups(): List<Group> = mutex.withLock {
        val endpoint = session.value?.endpoint
        // Offline sessions have no server-side groups.
        if (endpoint == "offline") return@withLock emptyList()
        itemObjects(authenticated("/v1/groups")).map {
            Group(it.getString("id"), it.getString("name"), it.getString("role"))
        }
    }

    suspend fun createGroup(name: String): JSONObject = mutex.withLock {
        // Trimming comes first, so whitespace-only names fail, and the length counts UTF-16 units
        // of the trimmed name.
        require(name.trim().length in 1..40) { "组名应为 1–40 字符" }
        authenticated("/v1/groups", "POST", JSONObject().put("name", name.trim()))
    }
}
