// Stand-in for the app server's rule-based agent (/v1/agent/*): works, tasks and actions in memory, per user.
package cn.ralberel.stub

import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class AgentService(private val events: (String) -> Map<String, JSONObject>) {
  private class Input(val id: String, val kind: String, val text: String)
  private class Account {
    val works = LinkedHashMap<String, JSONObject>()
    val tasks = LinkedHashMap<String, JSONObject>()
    val actions = HashMap<String, JSONObject>()
    val inputs = HashMap<String, MutableList<Input>>()
    val seen = HashMap<String, JSONObject>()
  }

  private val accounts = HashMap<String, Account>()
  private val open = listOf("queued", "running", "waiting_input")
  private val timePattern = Regex("""(?:(\d{4})[-/年])?(\d{1,2})[-/月](\d{1,2})[日号]?\s*T?\s*(上午|下午|晚上)?\s*(\d{1,2})(?:[:：](\d{2})|点(半|\d{1,2})?分?)""")
  private val mention = Regex("""@([\p{L}\p{N}_]+)""")
  private val attendance = mapOf("attending" to "参加", "tentative" to "待确认", "declined" to "退出")

  @Synchronized
  fun handle(method: String, path: String, userId: String, body: JSONObject?): JSONObject {
    val a = accounts.getOrPut(userId) { Account() }
    val parts = path.trim('/').split('/')
    val id = parts.getOrElse(1) { "" }
    val input = body ?: JSONObject()
    // A resent request_id / event_id gets the first answer again, so a retried send makes no duplicate.
    val key = path + "|" + input.optString("request_id").ifEmpty { input.optString("event_id") }
    val once = method == "POST" && !key.endsWith("|")
    if (once) a.seen[key]?.let { return JSONObject(it.toString()) }
    val result = when (method + " " + parts.mapIndexed { i, s -> if (i == 1) "*" else s }.joinToString("/")) {
      "GET health" -> JSONObject().put("provider", "mock").put("contract_version", VERSION)
      "GET subagents" -> JSONObject().put("subagents", JSONArray().put(
        JSONObject().put("id", "information").put("title", "信息整理：事项、时间和参与者")))
      "GET works" -> JSONObject().put("works", JSONArray(a.works.values))
      "GET tasks" -> JSONObject().put("tasks", JSONArray(a.tasks.values.onEach { checkNotes(userId, it) }))
      "GET works/*" -> JSONObject().put("work", work(a, id))
      "GET tasks/*" -> JSONObject().put("task", task(userId, a, id))
      "GET actions/*" -> JSONObject().put("action", action(a, id))
      "GET actions/*/calendar" -> JSONObject().put("content", calendar(action(a, id)))
      "POST works" -> JSONObject().put("work", createWork(a, input))
      "POST tasks" -> JSONObject().put("task", createTask(userId, a, input))
      "POST tasks/*/responses" -> JSONObject().put("task", respond(userId, a, task(userId, a, id), input))
      "POST tasks/*/actions" -> JSONObject().put("task", control(userId, a, task(userId, a, id), input))
      "POST works/*/action-proposals" -> proposeAction(a, work(a, id), input)
      "POST actions/*/reconcile" -> JSONObject().put("action", reconcile(a, action(a, id)))
      else -> throw StubFailure(404, "没有这个事项接口：$method $path")
    }
    if (once) a.seen[key] = result
    return JSONObject(result.toString())
  }

  private fun work(a: Account, id: String) = a.works[id] ?: throw StubFailure(404, "事项不存在")
  private fun action(a: Account, id: String) = a.actions[id] ?: throw StubFailure(404, "动作不存在")
  private fun task(userId: String, a: Account, id: String) = (a.tasks[id] ?: throw StubFailure(404, "任务不存在")).also { checkNotes(userId, it) }
  private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
  private fun newId(prefix: String) = prefix + UUID.randomUUID().toString().take(8)
  private fun info(message: String) = JSONObject().put("kind", "information").put("message", message)
  private fun field(label: String, value: String, refs: Collection<String>) =
    JSONObject().put("label", label).put("value", value).put("source_refs", JSONArray(refs.distinct()))
  private fun newTask(workId: String, instruction: String, evidence: JSONArray) = JSONObject().put("id", UUID.randomUUID().toString())
    .put("work_id", workId).put("status", "running").put("instruction", instruction).put("revision", 0)
    .put("error", JSONObject.NULL).put("interaction", JSONObject()).put("mobile_evidence", evidence)

  // Every change of a task moves its revision; a new interaction also moves its output_version.
  private fun bump(task: JSONObject, status: String, interaction: JSONObject? = null) {
    task.put("status", status).put("revision", task.getInt("revision") + 1)
    interaction?.let { task.put("interaction", it.put("contract_version", VERSION).put("output_version", task.getJSONObject("interaction").optInt("output_version") + 1)) }
  }

  private fun createWork(a: Account, body: JSONObject): JSONObject {
    val title = body.optString("title").trim()
    if (title.isEmpty()) throw StubFailure(422, "事项名称不能为空")
    if (body.optString("plugin") != "information") throw StubFailure(422, "不支持的处理方式：${body.optString("plugin")}")
    val work = JSONObject().put("id", UUID.randomUUID().toString()).put("title", title).put("plugin", "information").put("memory_version", 0)
      .put("state", JSONObject().put("items", JSONObject()).put("plan", JSONObject().put("participants", JSONArray())))
    a.works[work.getString("id")] = work
    return work
  }

  // Only the user's own notes, each at the revision the app names, may be read by a task.
  private fun createTask(userId: String, a: Account, body: JSONObject): JSONObject {
    val work = work(a, body.optString("work_id"))
    val refs = (body.optJSONArray("events") ?: JSONArray()).objects()
    if (body.optString("instruction").isBlank() || refs.size !in 1..10) throw StubFailure(422, "请填写要求，并选择1到10条已同步线索")
    val notes = events(userId)
    val evidence = JSONArray()
    refs.forEachIndexed { i, ref ->
      if (notes[ref.optString("event_id")]?.optInt("revision") != ref.optInt("revision", -1)) throw StubFailure(409, "所选线索未同步或已有新版本，请同步后重新选择")
      evidence.put(JSONObject().put("screen_id", "s${i + 1}").put("event_id", ref.getString("event_id")).put("revision", ref.getInt("revision")))
    }
    val task = newTask(work.getString("id"), body.getString("instruction").trim(), evidence)
    a.tasks[task.getString("id")] = task
    run(userId, a, task)
    return task
  }

  // An open task whose notes were removed or got a new revision since it started fails.
  private fun checkNotes(userId: String, task: JSONObject) {
    if (task.getString("status") !in open) return
    val notes = events(userId)
    val changed = task.getJSONArray("mobile_evidence").objects().count { notes[it.getString("event_id")]?.optInt("revision") != it.getInt("revision") }
    if (changed == 0) return
    task.put("error", "有${changed}条所选线索已更新或移除，重试将读取最新内容")
    bump(task, "failed", info("来源线索已变化"))
  }

  // Reads the selected notes, the task's inputs and the work's confirmed state; asks once for a
  // missing time, else proposes a state for the user to accept.
  private fun run(userId: String, a: Account, task: JSONObject) {
    val work = work(a, task.getString("work_id"))
    val notes = events(userId)
    val inputs = a.inputs.getOrPut(task.getString("id")) { mutableListOf() }
    val answer = inputs.lastOrNull { it.kind == "answer" }
    val revised = inputs.filter { it.kind == "revise" }
    val newTime = revised.lastOrNull { parseTime(it.text) != null }
    val memory = work.getJSONObject("state")
    val items = JSONObject(memory.getJSONObject("items").toString())
    val refs = items.keys().asSequence().associateWith { listOf("memory:items.$it") }.toMutableMap()
    val people = LinkedHashMap<String, Pair<String, String>>()
    memory.getJSONObject("plan").getJSONArray("participants").objects().forEach { people[it.getString("name")] = it.getString("status") to "memory:plan.participants" }
    fun meet(line: String, ref: String) = mention.findAll(line).forEach {
      people[it.groupValues[1]] = when {
        Regex("不去|不参加|退出|请假").containsMatchIn(line) -> "declined"
        Regex("可能|待定|不确定").containsMatchIn(line) -> "tentative"
        else -> "attending"
      } to ref
    }
    var missing: String? = null
    val evidence = task.getJSONArray("mobile_evidence").objects()
    for (packet in evidence) {
      val screen = packet.getString("screen_id")
      val lines = notes.getValue(packet.getString("event_id")).getJSONObject("payload").optString("text").lines()
      lines.forEachIndexed { n, line -> meet(line, "$screen:L${n + 1}") }
      val titleLine = lines.indexOfFirst { it.isNotBlank() }.coerceAtLeast(0)
      val title = lines[titleLine].replace(timePattern, "").replace(mention, "").replace(Regex("\\s+"), " ")
        .trim(' ', '，', '。', ',', '.', '：', ':').take(40).ifEmpty { "线索事项" }
      val timeLine = lines.indexOfFirst { parseTime(it) != null }
      val used = mutableListOf("$screen:L${titleLine + 1}")
      val at = when {
        newTime != null -> parseTime(newTime.text).also { used += "input:" + newTime.id }
        timeLine >= 0 -> parseTime(lines[timeLine]).also { used += "$screen:L${timeLine + 1}" }
        answer != null -> (parseTime(answer.text) ?: answer.text.trim()).also { used += "input:" + answer.id }
        else -> "".also { missing = missing ?: title }
      }
      val key = "item-" + packet.getString("event_id").take(8)
      val done = lines.any { Regex("已完成|完成了|已办").containsMatchIn(it) }
      items.put(key, JSONObject().put("title", title).put("at", at).put("status", if (done) "completed" else "pending"))
      refs[key] = used
    }
    revised.forEach { meet(it.text, "input:" + it.id) }
    if (missing != null) return bump(task, "waiting_input", JSONObject().put("kind", "clarification").put("question_id", newId("q-"))
      .put("question", "「$missing」是什么时间？请写明日期和时间，例如 2025-06-06 19:00"))
    val fields = JSONArray()
    items.keys().forEach { k ->
      val item = items.getJSONObject(k)
      fields.put(field(item.getString("title"), item.getString("at") + " · " + if (item.getString("status") == "completed") "已完成" else "待完成", refs.getValue(k)))
    }
    if (people.isNotEmpty()) fields.put(field("参与者", people.entries.joinToString("、") { "${it.key}（${attendance[it.value.first]}）" }, people.values.map { it.second }))
    revised.forEach { fields.put(field("补充要求", it.text, listOf("input:" + it.id))) }
    val state = JSONObject().put("items", items).put("plan", JSONObject().put("participants",
      JSONArray(people.map { JSONObject().put("name", it.key).put("status", it.value.first) })))
    task.put("card", JSONObject().put("title", work.getString("title") + " · 候选状态").put("fields", fields).put("summary",
      "依据${evidence.size}条所选线索、${inputs.size}条补充和已确认状态 v${work.getInt("memory_version")}，整理出${items.length()}项。要求：" + task.getString("instruction")))
    bump(task, "waiting_input", JSONObject().put("kind", "state_proposal").put("proposal_id", newId("p-"))
      .put("base_state_version", work.getInt("memory_version")).put("state", state))
  }

  // "2025-06-06 19:00", "6月6日 下午7点半", … as a local date-time; the year defaults to this one.
  private fun parseTime(text: String): String? {
    val (year, month, day, part, hour, minute, extra) = (timePattern.find(text) ?: return null).destructured
    val h = hour.toInt() + if (part in listOf("下午", "晚上") && hour.toInt() < 12) 12 else 0
    val min = minute.ifEmpty { if (extra == "半") "30" else extra.ifEmpty { "0" } }.toInt()
    return runCatching { LocalDateTime.of(year.toIntOrNull() ?: LocalDateTime.now().year, month.toInt(), day.toInt(), h, min).toString() }.getOrNull()
  }

  private fun expect(task: JSONObject, body: JSONObject) = task.getInt("revision").let {
    if (body.optInt("expected_revision", -1) != it) throw StubFailure(409, "任务已有新进展（版本 $it），请刷新后再操作")
  }

  private fun respond(userId: String, a: Account, task: JSONObject, body: JSONObject): JSONObject {
    expect(task, body)
    val interaction = task.getJSONObject("interaction")
    if (body.optInt("output_version", -1) != interaction.optInt("output_version")) throw StubFailure(409, "该交互已被新的输出替代，请刷新后再操作")
    val kind = body.optString("kind")
    val expected = mapOf("answer" to "clarification", "accept_state" to "state_proposal", "reject_state" to "state_proposal",
      "authorize_action" to "action_proposal", "reject_action" to "action_proposal")[kind] ?: throw StubFailure(422, "未知的回应类型：$kind")
    if (task.getString("status") != "waiting_input" || interaction.optString("kind") != expected) throw StubFailure(409, "任务当前不等待这种回应")
    val work = work(a, task.getString("work_id"))
    val version = work.getInt("memory_version")
    when (kind) {
      "answer" -> {
        if (body.optString("question_id") != interaction.getString("question_id") || body.optString("answer").isBlank()) throw StubFailure(422, "回答与问题不符或为空")
        a.inputs.getValue(task.getString("id")).add(Input(interaction.getString("question_id"), "answer", body.getString("answer")))
        run(userId, a, task)
      }
      "accept_state", "reject_state" -> {
        if (body.optString("proposal_id") != interaction.getString("proposal_id")) throw StubFailure(409, "候选方案已更新，请刷新后再确认")
        if (kind == "reject_state") return task.also { bump(it, "completed", info("候选方案已拒绝，事项状态保持 v$version")) }
        if (version != interaction.getInt("base_state_version")) throw StubFailure(409, "事项状态已被其他任务更新，请修改要求后重新整理")
        work.put("state", interaction.getJSONObject("state")).put("memory_version", version + 1)
        bump(task, "completed", info("已确认为事项状态 v${version + 1}"))
      }
      else -> {
        val action = action(a, body.optString("action_id"))
        if (action.getString("id") != interaction.getString("action_id") || action.getString("status") != "proposed") throw StubFailure(409, "该动作已不在等待授权")
        bump(task, "completed")
        when {
          kind == "reject_action" -> action.put("status", "rejected")
          version != action.getInt("state_version") -> action.put("status", "stale").also { throw StubFailure(409, "事项状态已变化，请重新预览") }
          else -> action.put("status", "succeeded").put("executed_at", OffsetDateTime.now().toString())
        }
      }
    }
    return task
  }

  private fun control(userId: String, a: Account, task: JSONObject, body: JSONObject): JSONObject {
    expect(task, body)
    val status = task.getString("status")
    when (body.optString("kind")) {
      "revise" -> {
        if (status != "waiting_input" || task.getJSONObject("interaction").optString("kind") !in listOf("clarification", "state_proposal")) throw StubFailure(409, "任务当前不能修改要求")
        if (body.optString("message").isBlank()) throw StubFailure(422, "请填写补充要求")
        val inputs = a.inputs.getValue(task.getString("id"))
        inputs.add(Input("r${inputs.size + 1}", "revise", body.getString("message")))
        run(userId, a, task)
      }
      "cancel" -> {
        if (status !in open) throw StubFailure(409, "任务已结束，不能取消")
        a.actions.values.filter { it.getString("task_id") == task.getString("id") && it.getString("status") == "proposed" }.forEach { it.put("status", "cancelled") }
        bump(task, "cancelled", info("任务已取消"))
      }
      "retry" -> {
        if (status != "failed") throw StubFailure(409, "只有未完成的任务可以重试")
        // Runs again on the selected notes as they are now; removed ones are left out.
        val notes = events(userId)
        val kept = task.getJSONArray("mobile_evidence").objects().mapNotNull { p -> notes[p.getString("event_id")]?.let { p.put("revision", it.getInt("revision")) } }
        if (kept.isEmpty()) throw StubFailure(409, "所选线索都已移除，请重新选择后开始")
        task.put("mobile_evidence", JSONArray(kept)).put("error", JSONObject.NULL)
        bump(task, "running")
        run(userId, a, task)
      }
      else -> throw StubFailure(422, "未知的操作：${body.optString("kind")}")
    }
    return task
  }

  // A calendar.export of one confirmed item: the task waits for the user to authorise the action.
  private fun proposeAction(a: Account, work: JSONObject, body: JSONObject): JSONObject {
    if (body.optInt("expected_state_version", -1) != work.getInt("memory_version")) throw StubFailure(409, "事项状态已更新，请刷新后重新预览")
    if (body.optString("tool") != "calendar.export") throw StubFailure(422, "不支持的动作：${body.optString("tool")}")
    val itemId = body.optString("item_id")
    val item = work.getJSONObject("state").getJSONObject("items").optJSONObject(itemId) ?: throw StubFailure(404, "事项中没有这一项")
    val end = runCatching { OffsetDateTime.parse(body.optString("end")) }.getOrNull() ?: throw StubFailure(422, "结束时间格式不正确")
    val start = runCatching { LocalDateTime.parse(item.getString("at")).atOffset(end.offset) }.getOrNull() ?: throw StubFailure(422, "该项没有明确的开始时间，请先补充时间")
    if (!end.isAfter(start)) throw StubFailure(422, "结束时间需晚于开始时间 $start")
    val title = item.getString("title")
    val task = newTask(work.getString("id"), "导出日历文件：$title", JSONArray())
    val parameters = JSONObject().put("title", title).put("start", start.toString()).put("end", end.toString()).put("calendar_target", "download")
    val action = JSONObject().put("id", UUID.randomUUID().toString()).put("task_id", task.getString("id")).put("work_id", work.getString("id"))
      .put("tool", "calendar.export").put("status", "proposed").put("state_version", work.getInt("memory_version")).put("parameters", parameters)
    val ref = listOf("memory:items.$itemId")
    task.put("card", JSONObject().put("title", "日历导出预览").put("summary", "授权后生成供保存和导入的日历文件").put("fields", JSONArray()
      .put(field("标题", title, ref)).put(field("开始", start.toString(), ref)).put(field("结束", end.toString(), listOf("input:end")))))
    bump(task, "waiting_input", JSONObject().put("kind", "action_proposal").put("action_id", action.getString("id"))
      .put("tool", "calendar.export").put("parameters", parameters))
    a.actions[action.getString("id")] = action
    a.tasks[task.getString("id")] = task
    return JSONObject().put("task", task).put("action", action)
  }

  // The iCalendar file of an executed calendar.export action, built from its parameters.
  private fun calendar(action: JSONObject): String {
    if (action.getString("status") != "succeeded") throw StubFailure(409, "日历文件尚未生成，请先授权执行")
    val p = action.getJSONObject("parameters")
    fun utc(key: String, from: JSONObject = p) = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC).format(OffsetDateTime.parse(from.getString(key)))
    val summary = p.getString("title").replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\n", "\\n")
    return listOf("BEGIN:VCALENDAR", "VERSION:2.0", "PRODID:-//cn.ralberel.stub//agent//ZH", "BEGIN:VEVENT", "UID:${action.getString("id")}@cn.ralberel.stub",
      "DTSTAMP:${utc("executed_at", action)}", "DTSTART:${utc("start")}", "DTEND:${utc("end")}", "SUMMARY:$summary", "END:VEVENT", "END:VCALENDAR")
      .joinToString("\r\n", postfix = "\r\n")
  }

  // Settles an action whose outcome is not final: a proposal whose state moved on goes stale, an
  // authorised one is carried out; final ones come back as they are.
  private fun reconcile(a: Account, action: JSONObject): JSONObject {
    when (action.getString("status")) {
      "proposed" -> if (work(a, action.getString("work_id")).getInt("memory_version") != action.getInt("state_version")) action.put("status", "stale")
      "authorized", "executing", "unknown", "reconciling" -> action.put("status", "succeeded").put("executed_at", OffsetDateTime.now().toString())
    }
    return action
  }

  private companion object { const val VERSION = "cloud-v1" }
}
