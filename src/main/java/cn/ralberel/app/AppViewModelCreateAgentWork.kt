/*
 * Creates an agent work through the repository, selects the returned work id, clears task, work
 * and receipt state left from the old selection, then reloads agent data.
 */
package cn.ralberel.app

import org.json.JSONObject
import java.util.UUID

suspend fun AppViewModel.createAgentWork(title: String, plugin: String) {
  // A blank title throws IllegalStateException before any request is sent.
  check(title.isNotBlank()) { "请填写事项名称" }
  val result = repository.agentMutation(
    "works",
    JSONObject()
      .put("event_id", UUID.randomUUID().toString())
      .put("title", title.trim())
      .put("subagent_id", plugin),
  )
  selectedWorkId = result.getJSONObject("work").getString("id")
  selectedTaskId = null
  agentWork = null
  agentTask = null
  agentReceipt = null
  loadAgent()
}
