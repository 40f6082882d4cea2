// Stand-in for the agent part of the app's own server (which can't be had): placeholder until the rule-based agent replaces it.
package cn.ralberel.stub

import org.json.JSONObject

class AgentService(private val events: (String) -> Map<String, JSONObject>) {
    fun handle(method: String, path: String, userId: String, body: JSONObject?): JSONObject =
        throw StubFailure(404, "云端事项服务尚未提供：$method /v1/agent/$path")
}
