/*
 * Renders the cloud agent screen. It shows a panel to create and pick work items, the selected
 * work's confirmed state with a calendar export preview, a picker for synced events that starts a
 * task, the task list, and a card for the current task. All data is read from AppViewModel as
 * org.json objects, and every action goes back through a model method, so the screen only redraws
 * what the model exposes. Most controls are disabled while model.busy is true. Local drafts and
 * selections are remember-keyed so they reset when the work, the event revisions or the task
 * change.
 */
package cn.ralberel.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.ralberel.app.AppViewModel
import cn.ralberel.app.data.LocalEvent
import cn.ralberel.app.data.itemObjects
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

/**
 * Maps task status strings to display text; AgentTaskCard shows the raw status when a status has
 * no entry here.
 */
internal val taskLabels = mapOf(
    "queued" to "排队中",
    "running" to "正在处理",
    "waiting_input" to "等待你处理",
    "completed" to "已完成",
    "cancelled" to "已取消",
    "failed" to "未完成"
)

/**
 * Maps the action receipt status to display text; a missing receipt or unmapped status falls back
 * to a generic reading-status label in AgentTaskCard.
 */
private val actionLabels = mapOf(
    "proposed" to "等待授权",
    "authorized" to "已授权，等待执行",
    "executing" to "执行中",
    "succeeded" to "执行成功",
    "unknown" to "结果未知，请先核对",
    "failed" to "执行失败",
    "stale" to "计划已变化，请重新预览",
    "rejected" to "已拒绝",
    "cancelled" to "已取消",
    "reconciling" to "正在核对"
)

/**
 * Shared rounded card. The caller's content runs in a Column with 18dp padding and 12dp spacing
 * between children.
 */
@Composable
internal fun AgentPanel(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colorScheme.surface
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content
        )
    }
}

/**
 * Declared on ColumnScope so its top-level texts and panels stack directly in the caller's column.
 */
@Composable
fun ColumnScope.AgentScreen(model: AppViewModel, events: List<LocalEvent>) {
    var title by remember { mutableStateOf("") }
    var plugin by remember { mutableStateOf("information") }
    // Keyed on selectedWorkId, so switching work discards any edited instruction and restores the
    // default text.
    var instruction by remember(model.selectedWorkId) {
        mutableStateOf("请整理所选线索；缺少必要信息时向我提问，方案确认后再生效。")
    }
    // Used as a remember key below: editing, adding or removing any event changes this list and
    // clears the selection. For example, event A moving from revision 3 to 4 yields a new list,
    // and selected becomes empty.
    val eventRevisionIds = events.map { it.eventId to it.revision }
    var selected by remember(model.selectedWorkId, eventRevisionIds) {
        mutableStateOf(setOf<String>())
    }
    val session by model.session.collectAsStateWithLifecycle()
    val accountKey = session?.accountKey
    // Poll the agent every two seconds for as long as the same account is signed in.
    LaunchedEffect(accountKey) {
        // The first poll runs at once, so a new account does not wait two seconds. A change of
        // accountKey cancels the old loop and starts a new one, and the loop also ends when the
        // screen leaves composition.
        model.pollAgent()
        while (true) { delay(2_000); model.pollAgent() }
    }

    Text("云端事项", style = MaterialTheme.typography.headlineLarge)
    Text("围绕一件事项持续整理、澄清和确认。")
    Text(model.agentMode, style = MaterialTheme.typography.labelLarge)
    model.agentError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    OutlinedButton(onClick = model::refreshAgent, enabled = !model.busy) { Text("刷新") }

    AgentPanel {
        Text("创建事项", style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(
            value = title,
            onValueChange = { title = it },
            label = { Text("标题") },
            modifier = Modifier.fillMaxWidth().testTag("agent-work-title"),
            enabled = !model.busy
        )
        Column {
            // Each chip stores its capability id in plugin. The initial "information" value is
            // shown as selected only if a capability carries that id.
            model.agentCapabilities.forEach { capability ->
                val id = capability.getString("id")
                FilterChip(
                    selected = plugin == id,
                    onClick = { plugin = id },
                    label = { Text(capability.optString("title")) },
                    enabled = !model.busy,
                    modifier = Modifier.testTag("agent-plugin-$id")
                )
            }
        }
        // Enabled only when plugin matches an offered capability, so if "information" is not
        // offered the user must tap a chip first.
        Button(
            onClick = { model.createAgentWork(title, plugin) },
            enabled = !model.busy && title.isNotBlank() &&
                model.agentCapabilities.any { it.optString("id") == plugin },
            modifier = Modifier.testTag("agent-create-work")
        ) { Text("创建") }
        // Selecting goes through the model. The new selectedWorkId then resets the instruction and
        // the event selection above.
        model.agentWorks.forEach { work ->
            val id = work.getString("id")
            FilterChip(
                selected = model.selectedWorkId == id,
                onClick = { model.selectAgentWork(id) },
                label = { Text(work.optString("title")) },
                enabled = !model.busy
            )
        }
    }

    // The detail and source panels exist only while the model holds a selected work object.
    model.agentWork?.let { work ->
        AgentPanel {
            Text(work.getString("title"), style = MaterialTheme.typography.titleLarge)
            Text("已确认状态 v${work.getInt("memory_version")} · 新方案确认前保持此版本")
            // A missing state becomes an empty object, so both items and plan are null and their
            // sections are skipped.
            val state = work.optJSONObject("state") ?: JSONObject()
            val items = state.optJSONObject("items")
            // Items are shown in JSONObject key order. Any status other than "completed" is
            // labelled as pending.
            items?.let { values ->
                values.keys().forEach { key ->
                    val item = values.getJSONObject(key)
                    Text(
                        "${item.optString("title")}\n${item.optString("at")} · " +
                            if (item.optString("status") == "completed") "已完成" else "待完成"
                    )
                }
            }
            // Participants are joined into one line. A status outside the inline map is shown as
            // its raw string.
            state.optJSONObject("plan")?.let { plan ->
                Text(
                    plan.itemObjects("participants").joinToString("、") {
                        "${it.optString("name")}（${mapOf(
                            "attending" to "参加",
                            "tentative" to "待确认",
                            "declined" to "退出"
                        )[it.optString("status")] ?: it.optString("status")}）"
                    }
                )
            }
            // The export preview needs a confirmed state (memory_version above 0) and an items
            // object to choose from.
            if (work.getInt("memory_version") > 0 && items != null) {
                CalendarPreview(model, items)
            }
        }

        AgentPanel {
            Text("选择本次允许使用的线索", style = MaterialTheme.typography.titleMedium)
            Text(
                "只读取你选中的已同步线索，以及本事项已有的授权历史。一次最多10条。",
                style = MaterialTheme.typography.bodySmall
            )
            // Only synced events can be chosen. The start button below also sends only synced
            // events whose ids are selected.
            val synced = events.filter { it.syncState == "synced" }
            if (synced.isEmpty()) Text("请先到「线索」保存、允许上传并完成同步。")
            synced.forEach { event ->
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Checkbox(
                        checked = selected.contains(event.eventId),
                        onCheckedChange = { value ->
                            selected = if (value) selected + event.eventId else selected - event.eventId
                        },
                        modifier = Modifier.testTag("agent-source-${event.eventId}"),
                        enabled = !model.busy
                    )
                    // Long event text is cut to 180 characters. The weight gives it the row width
                    // left over by the checkbox.
                    Text(
                        event.text.take(180),
                        modifier = Modifier.weight(1f).padding(top = 12.dp)
                    )
                }
            }
            OutlinedTextField(
                value = instruction,
                onValueChange = { instruction = it },
                label = { Text("请求") },
                modifier = Modifier.fillMaxWidth().testTag("agent-instruction"),
                enabled = !model.busy
            )
            // The 1..10 bound enforces the ten-source limit stated in the hint text. An empty
            // selection or a blank instruction keeps the button disabled.
            Button(
                onClick = { model.startAgentTask(instruction, synced.filter { selected.contains(it.eventId) }) },
                enabled = !model.busy && selected.size in 1..10 && instruction.isNotBlank(),
                modifier = Modifier.testTag("agent-start")
            ) { Text("开始") }
        }
    }

    // With no work selected, every task is listed; otherwise only tasks whose work_id matches. The
    // panel shows whenever any task exists, even if the filter leaves it empty.
    if (model.agentTasks.isNotEmpty()) {
        AgentPanel {
            Text("任务记录", style = MaterialTheme.typography.titleMedium)
            model.agentTasks.filter {
                model.selectedWorkId == null || it.optString("work_id") == model.selectedWorkId
            }.forEach { item ->
                TextButton(onClick = { model.selectAgentTask(item) }, enabled = !model.busy) {
                    Text(item.optString("id"))
                }
            }
        }
    }

    // The card follows the task chosen in the model, not the filtered list.
    model.agentTask?.let { task -> AgentTaskCard(model, task, events) }
}

/**
 * Lets the user pick one item and type an end time, then asks the model to preview a calendar
 * action for that item key. The item choice is keyed on items.toString(), so any change in item
 * content resets it to the first key. An empty items object gives an empty key, which keeps the
 * preview disabled.
 */
@Composable
private fun CalendarPreview(model: AppViewModel, items: JSONObject) {
    // keys() returns a one-pass iterator, so the keys are copied to a list for the default choice
    // and the chips.
    val keys = items.keys().asSequence().toList()
    var item by remember(items.toString()) { mutableStateOf(keys.firstOrNull().orEmpty()) }
    var end by remember { mutableStateOf("") }
    Text("导出日历文件", style = MaterialTheme.typography.titleMedium)
    keys.forEach { key ->
        FilterChip(
            selected = item == key,
            onClick = { item = key },
            label = { Text(items.getJSONObject(key).optString("title")) },
            enabled = !model.busy
        )
    }
    // The end text is passed to previewCalendar exactly as typed. It is not keyed, so it survives
    // changes to items.
    OutlinedTextField(
        value = end,
        onValueChange = { end = it },
        label = { Text("结束") },
        supportingText = { Text("结束时间") },
        modifier = Modifier.fillMaxWidth(),
        enabled = !model.busy
    )
    OutlinedButton(
        onClick = { model.previewCalendar(item, end) },
        enabled = !model.busy && item.isNotBlank() && end.isNotBlank()
    ) { Text("预览") }
}

/**
 * Shows one task: its status, the result card with the source of each field, and controls chosen
 * by interaction kind and status. An action proposal shows the receipt status with authorize,
 * reject, refresh or save buttons. Other kinds show answer, revise, accept, cancel and retry
 * buttons. A collapsible section compares the task's evidence with the local events.
 */
@Composable
private fun AgentTaskCard(model: AppViewModel, task: JSONObject, events: List<LocalEvent>) {
    val interaction = task.optJSONObject("interaction") ?: JSONObject()
    val kind = interaction.optString("kind")
    val status = task.optString("status")
    // Keyed on id and revision, so a new task revision clears the draft answer.
    var answer by remember(task.optString("id"), task.optInt("revision")) { mutableStateOf("") }
    var showSources by remember(task.optString("id")) { mutableStateOf(false) }
    // Holds the action id across the file-picker round trip. The result callback reads it, and a
    // null result (picker cancelled) saves nothing.
    var saveId by remember { mutableStateOf<String?>(null) }
    val save = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/calendar")
    ) { result ->
        val id = saveId
        if (result != null && id != null) model.saveAgentCalendar(result, id)
    }
    AgentPanel {
        val label = taskLabels[status] ?: status
        Text(label, modifier = Modifier.testTag("agent-task-status"), style = MaterialTheme.typography.titleLarge)
        Text(task.optString("instruction"))
        // An unknown contract version or kind stops rendering after the instruction, hiding the
        // error, card, controls and sources. A task with an empty interaction passes this check.
        if (interaction.length() > 0 && (interaction.optString("contract_version") != "cloud-v1" ||
                kind !in listOf("information", "clarification", "state_proposal", "action_proposal"))
        ) {
            Text("当前应用暂不支持此交互版本，请升级应用后再操作。")
            return@AgentPanel
        }
        // isNull is true both for a missing key and for JSON null, so no error text is shown in
        // either case.
        if (!task.isNull("error")) Text(task.optString("error"), color = MaterialTheme.colorScheme.error)
        if (status in listOf("queued", "running")) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            Text("可以离开页面，稍后从任务记录继续。")
        }
        task.optJSONObject("card")?.let { card ->
            Text(card.optString("title"), style = MaterialTheme.typography.titleMedium)
            Text(card.optString("summary"))
            card.itemObjects("fields").forEach { field ->
                Text("${field.optString("label")}\n${field.optString("value")}")
                // Each reference is classified by prefix: "memory:" maps to the confirmed state,
                // and "input:" maps to the user's additions for this task. Any other reference is
                // matched on its text before the first ':' against screen_id in mobile_evidence;
                // for example "abc:2" looks for screen_id "abc". distinct shows a source only once
                // when several references share it.
                val refs = field.optJSONArray("source_refs") ?: JSONArray()
                // Describe where each referenced source of the field comes from.
                val sources = (0 until refs.length()).map { index ->
                    val reference = refs.getString(index)
                    when {
                        reference.startsWith("memory:") -> "已确认事项状态"
                        reference.startsWith("input:") -> "本任务用户补充"
                        else -> {
                            val evidence = task.itemObjects("mobile_evidence")
                                .firstOrNull { it.optString("screen_id") == reference.substringBefore(':') }
                            // An unmatched reference counts as authorized history material. A
                            // match shows the revision recorded in the evidence.
                            if (evidence == null) "授权历史材料" else
                                "所选线索 v${evidence.optInt("revision")}"
                        }
                    }
                }.distinct()
                Text("依据：${sources.joinToString("、")}", style = MaterialTheme.typography.bodySmall)
            }
        }
        if (kind == "clarification") Text(interaction.optString("question"), style = MaterialTheme.typography.titleMedium)
        if (kind == "state_proposal") Text("候选方案基于已确认状态 v${interaction.optInt("base_state_version")}，点击确认后才更新。")
        // getJSONObject requires parameters on every action proposal. The tool "calendar.export"
        // is described as file generation, and any other tool as writing to the configured
        // calendar.
        if (kind == "action_proposal") {
            val parameters = interaction.getJSONObject("parameters")
            Text("动作预览：${if (interaction.optString("tool") == "calendar.export") "生成日历文件" else "写入已配置日历"}")
            Text(
                "${parameters.optString("title")}\n开始：${parameters.optString("start")}\n" +
                    "结束：${parameters.optString("end")}"
            )
            Text(
                "目标：${
                    if (parameters.optString("calendar_target") == "download") "供你保存和导入的文件"
                    else parameters.optString("calendar_target")
                }"
            )
            // The status comes from the model's separate receipt object, not from the task. Until
            // a receipt is loaded it is null and the fallback label appears.
            val action = model.agentReceipt?.optString("status")
            Text(actionLabels[action] ?: "正在读取执行状态")
            // Authorize and reject are offered only while the action is still proposed.
            if (action == "proposed") {
                Button(onClick = { model.respondAgent("authorize_action") }, enabled = !model.busy) { Text("确认") }
                OutlinedButton(onClick = { model.respondAgent("reject_action") }, enabled = !model.busy) { Text("拒绝") }
            }
            if (action == "unknown") OutlinedButton(onClick = model::refreshAgent, enabled = !model.busy) { Text("刷新") }
            // saveId is set before launch so the result callback knows which action to save. The
            // suggested file name includes the action id.
            if (action == "succeeded" && interaction.optString("tool") == "calendar.export") {
                Text("日历文件已生成，尚未导入系统日历。")
                Button(
                    onClick = {
                        saveId = interaction.getString("action_id")
                        save.launch("ScreenMind-$saveId.ics")
                    },
                    enabled = !model.busy
                ) { Text("保存") }
            }
        } else {
            // Free-text input appears only while the task waits for the user.
            if (status == "waiting_input") {
                OutlinedTextField(
                    value = answer,
                    onValueChange = { answer = it },
                    label = { Text("补充") },
                    modifier = Modifier.fillMaxWidth().testTag("agent-answer"),
                    enabled = !model.busy
                )
                // A clarification gets its text as an answer. For other kinds the text is sent as
                // a revise control.
                Button(
                    onClick = {
                        if (kind == "clarification") model.respondAgent("answer", answer)
                        else model.controlAgent("revise", answer)
                    },
                    enabled = !model.busy && answer.isNotBlank()
                ) { Text("提交") }
                // Accept stays disabled while the answer field has text, so a draft revision must
                // be submitted or cleared before accepting.
                if (kind == "state_proposal") {
                    Button(
                        onClick = { model.respondAgent("accept_state") },
                        enabled = !model.busy && answer.isBlank(),
                        modifier = Modifier.testTag("agent-accept-state")
                    ) { Text("确认") }
                    OutlinedButton(onClick = { model.respondAgent("reject_state") }, enabled = !model.busy) { Text("拒绝") }
                }
            }
            // Cancel is offered for active or waiting tasks, and retry only for failed ones.
            if (status in listOf("queued", "running", "waiting_input")) {
                TextButton(onClick = { model.controlAgent("cancel") }, enabled = !model.busy) { Text("取消") }
            }
            if (status == "failed") OutlinedButton(onClick = { model.controlAgent("retry") }, enabled = !model.busy) { Text("重试") }
        }
        // The toggle ignores busy. Its state is keyed on the task id, so it collapses when another
        // task is shown.
        TextButton(onClick = { showSources = !showSources }) { Text("来源") }
        if (showSources) {
            val evidence = task.itemObjects("mobile_evidence")
            if (evidence.isEmpty()) Text("该结果来自已确认事项或用户补充。")
            evidence.forEach { packet ->
                val event = events.firstOrNull { it.eventId == packet.optString("event_id") }
                // Event text is shown only when the local event has the same id and revision the
                // task used. Otherwise a prompt to refresh is shown instead.
                if (event != null && event.revision == packet.optInt("revision")) {
                    Text("线索 v${event.revision}：${event.text}")
                } else {
                    Text("来源线索已更新、移除或尚未同步，请刷新核对。")
                }
            }
            Text(
                "事项已确认状态与本任务补充也会作为上下文；历史材料不自动成为新的指令。",
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
