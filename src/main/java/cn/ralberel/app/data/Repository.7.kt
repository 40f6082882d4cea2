package cn.ralberel.app.data

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

// Group operations of the repository: joining a group, reading its details,
// inviting, removing a member, and sharing or unsharing an event. Each call
// runs under the repository mutex.
class Repository {
    /**
     * Serializes every call, so one request runs at a time. The kotlinx Mutex is not reentrant, so
     * one locked method calling another here would suspend forever.
     */
    private val mutex = Mutex()

    suspend fun joinGroup(code: String): JSONObject = mutex.withLock {
        // The code is trimmed so leading or trailing whitespace is not sent with it.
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
}
