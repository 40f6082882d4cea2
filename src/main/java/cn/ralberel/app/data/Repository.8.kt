package cn.ralberel.app.data

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class Repository(
    private val database: AppDatabase,
    private val session: StateFlow<UserSession?>
) {
    private val mutex = Mutex()

    // Call while already holding mutex.
    private suspend fun sendAgentCommand(command: AgentCommand): JSONObject {
        val currentAccount = session.value?.accountKey
        // The session can switch accounts between saving and sending.
        if (currentAccount != command.accountKey) error("账号已变化，请重新打开事项")
        try {
            val result = authenticated(command.path, "POST", JSONObject(command.body))
            // Cleared only after success; failures other than the listed statuses keep the record.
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

    suspend fun agentMutation(path: String, body: JSONObject): JSONObject = mutex.withLock {
        val accountKey = requireNotNull(session.value).accountKey
        val pendingPath = "/v1/agent/$path"
        // A stored command means an earlier send's outcome is unknown, so refuse rather than risk
        // a duplicate.
        database.agentCommands().get(accountKey, pendingPath)?.let {
            throw IllegalStateException("上次操作结果尚未确定，请刷新以核对原请求")
        }
        val command = AgentCommand(accountKey, pendingPath, body.toString())
        // Saved before sending, so a crash or lost response leaves the record behind and blocks a
        // blind resend.
        database.agentCommands().save(command)
        sendAgentCommand(command)
    }
}
