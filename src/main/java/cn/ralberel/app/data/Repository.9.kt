package cn.ralberel.app.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

// This file shows part of the Repository class: the agent snapshot and calendar requests, which run
// under a shared mutex. The members used here, declared in other parts:
//   suspend fun authenticated(path: String, method: String?, body: JSONObject?): JSONObject  (method and body defaulted)
//   private suspend fun sendAgentCommand(command: AgentCommand): JSONObject
class Repository(context: Context) {
    private val database: AppDatabase = AppDatabase(context.applicationContext)
    private val mutex = Mutex()
    private val session: StateFlow<UserSession?> = MutableStateFlow(database.loadSession())

    suspend fun agentSnapshot(taskId: String?, workId: String?): JSONObject {
        // Kotlin's Mutex is not reentrant, so nothing run inside this block may call a method that
        // takes the same lock, or it will suspend forever.
        return mutex.withLock {
            // Throws IllegalArgumentException when no session is stored, before any request is
            // sent.
            val account = requireNotNull(session.value).accountKey
            // Send the queued agent commands of this account before reading the state.
            database.agentCommands().all(account).forEach { sendAgentCommand(it) }
            // Any failing request throws and aborts the whole snapshot.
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
                        // A missing interaction or kind never matches, so the action is fetched
                        // only for action proposals. A proposal without action_id throws
                        // JSONException.
                        if (interaction?.optString("kind") == "action_proposal") {
                            val actionId = interaction.getString("action_id")
                            put("action", authenticated("/v1/agent/actions/$actionId").getJSONObject("action"))
                        }
                    }
                }
        }
    }

    /**
     * Holding the shared lock keeps this request from interleaving with a snapshot in progress.
     */
    suspend fun agentCalendar(actionId: String): JSONObject =
        mutex.withLock { authenticated("/v1/agent/actions/$actionId/calendar") }
}
