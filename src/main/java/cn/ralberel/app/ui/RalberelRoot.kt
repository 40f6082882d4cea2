/*
 * Builds the app's single Compose screen from AppViewModel state. The session flow picks between
 * the sign-in form and the signed-in area. In the signed-in area a chip row selects one of five
 * tabs, and an open editor draft replaces whichever tab is selected. Controls read model
 * properties and flows and call model methods directly, and most action buttons are disabled while
 * model.busy is true. Work that does not come from a click runs from effects: an update check each
 * time the screen reaches STARTED, and recognition of an image handed to the screen. Notes turns
 * each server decision's JSON into text through readable.
 */
package cn.ralberel.app.ui

import android.Manifest
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import cn.ralberel.app.AppViewModel
import cn.ralberel.app.EditorDraft
import cn.ralberel.app.data.LocalEvent
import cn.ralberel.app.data.UserSession
import cn.ralberel.app.data.itemObjects
import kotlinx.coroutines.flow.first
import org.json.JSONObject

/**
 * Maps a LocalEvent.syncState to the label shown under a note; a state missing from the map is
 * shown as its raw value in Notes.
 */
private val syncLabels = mapOf(
    "local" to "仅保存在本机",
    "pending" to "等待上传",
    "synced" to "已同步",
    "failed" to "上传失败，可重试",
    "conflict" to "版本冲突"
)

/**
 * Holds both the feedback actions sent to model.feedback and their button labels; its iteration
 * order sets the button order in Notes, and a stored feedback value missing from the map is shown
 * raw.
 */
private val feedbackLabels = mapOf("useful" to "有用", "not_useful" to "没用")

/**
 * sharedImage is an image handed to the screen from outside. onSharedConsumed is called right
 * after recognize is started, not after recognition ends, because recognize returns before the job
 * finishes (the tests wait on busy afterwards).
 */
@Composable
fun RalberelRoot(model: AppViewModel, sharedImage: Uri?, onSharedConsumed: () -> Unit) {
    // Collected with lifecycle awareness, so these flows are only collected while the screen is at
    // least STARTED.
    val session by model.session.collectAsStateWithLifecycle()
    val endpoint by model.endpoint.collectAsStateWithLifecycle()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Runs on start and on every return to the foreground; AppUpdater keeps the 4-hour throttle.
    // The stored address is read here, not the view model's initial value.
    LaunchedEffect(lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            model.updater.check(model.repository.endpoint.first(), manual = false)
        }
    }
    // Keyed on the Uri, so a new non-null value restarts the effect, while a null value does
    // nothing.
    LaunchedEffect(sharedImage) {
        if (sharedImage != null) { model.recognize(sharedImage); onSharedConsumed() }
    }
    // rememberSaveable keeps the chosen tab across configuration changes and recreation. The
    // strings here must match those in the chip list and in the when below, or no branch but
    // Settings will match.
    var tab by rememberSaveable { mutableStateOf("线索") }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The message banner sits above everything, signed in or not; its dismiss button stays
            // enabled even while busy.
            model.message?.let { text ->
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = MaterialTheme.colorScheme.secondaryContainer
                ) {
                    Row(Modifier.padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(text, Modifier.weight(1f))
                        TextButton(onClick = { model.message = null }) { Text("知道了") }
                    }
                }
            }
            // Copied into a local val so the null check smart-casts it for Settings; a delegated
            // property like session cannot be smart-cast.
            val current = session
            if (current == null) SignIn(model, endpoint) else {
                // The tab chips stay enabled while busy and while a draft is open. Picking one
                // while a draft is open changes tab, but the editor keeps showing until the draft
                // is cleared.
                Actions {
                    listOf("线索", "事项", "测试组", "更新", "设置").forEach {
                        FilterChip(selected = tab == it, onClick = { tab = it }, label = { Text(it) })
                    }
                }
                // Collected only while signed in, and shared by Notes and AgentScreen.
                val events by model.events.collectAsStateWithLifecycle()
                val draft = model.editor
                // Order matters: a draft wins over every tab, so setting model.editor (as Notes
                // does) opens the editor whatever tab is chosen, and setting it back to null
                // returns to that tab.
                when {
                    draft != null -> Editor(model, draft)
                    tab == "线索" -> Notes(model, events)
                    tab == "事项" -> AgentScreen(model, events)
                    tab == "测试组" -> Groups(model)
                    // The address can only change while signed out, so this leads to 退出登录.
                    tab == "更新" -> UpdateScreen(model, endpoint) { tab = "设置" }
                    else -> Settings(model, current)
                }
            }
        }
    }
}

/**
 * Every group of buttons and chips goes in this horizontally scrolling row, so a row wider than
 * the screen scrolls instead of being clipped.
 */
@Composable
private fun Actions(content: @Composable RowScope.() -> Unit) {
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content
    )
}

/**
 * The address field is keyed on endpoint, so it resets whenever the endpoint flow emits a new
 * value. The username survives recreation through rememberSaveable, while the password uses plain
 * remember and is lost on recreation. Offline sign-in ignores all three fields.
 */
@Composable
private fun SignIn(model: AppViewModel, endpoint: String) {
    var address by remember(endpoint) { mutableStateOf(endpoint) }
    var username by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    Text("微光", style = MaterialTheme.typography.headlineLarge)
    Text("登录测试账号后可上传线索、生成建议并加入测试组；离线体验只在本机保存。")
    AgentPanel {
        OutlinedTextField(
            value = address,
            onValueChange = { address = it },
            label = { Text("服务地址") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            enabled = !model.busy
        )
        // Editing the address changes only local state until this button hands it to saveEndpoint.
        OutlinedButton(onClick = { model.saveEndpoint(address) }, enabled = !model.busy) { Text("保存地址") }
    }
    AgentPanel {
        OutlinedTextField(
            value = username,
            onValueChange = { username = it },
            label = { Text("用户名") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            enabled = !model.busy
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("密码") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
            enabled = !model.busy
        )
        Actions {
            // Login and register share model.login and differ only in the last argument: false
            // here, true for 注册.
            Button(onClick = { model.login(username, password, false) }, enabled = !model.busy) { Text("登录") }
            OutlinedButton(onClick = { model.login(username, password, true) }, enabled = !model.busy) { Text("注册") }
        }
    }
    TextButton(onClick = model::offline, enabled = !model.busy) { Text("离线体验") }
}

/**
 * The draft lives in the view model. Each edit replaces model.editor with a copy, and the fields
 * read back from that copy, so input shows only after the model's value changes. A null draft.id
 * means a new note. Save hands the current draft to saveEditor, and Close drops it unsaved.
 */
@Composable
private fun Editor(model: AppViewModel, draft: EditorDraft) {
    Text(if (draft.id == null) "新建线索" else "修改线索", style = MaterialTheme.typography.headlineSmall)
    OutlinedTextField(
        value = draft.text,
        onValueChange = { model.editor = draft.copy(text = it) },
        label = { Text("内容") },
        minLines = 4,
        modifier = Modifier.fillMaxWidth().testTag("editor-text"),
        enabled = !model.busy
    )
    // Shown only when the draft carries a time, as a draft opened from a calendar entry does.
    draft.occurredAt?.let { Text("发生时间：$it", style = MaterialTheme.typography.bodySmall) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Switch(
            checked = draft.upload,
            onCheckedChange = { model.editor = draft.copy(upload = it) },
            enabled = !model.busy
        )
        Text("允许上传到服务端", Modifier.padding(start = 12.dp))
    }
    Actions {
        Button(onClick = { model.saveEditor(draft) }, enabled = !model.busy) { Text("保存") }
        TextButton(onClick = { model.editor = null }, enabled = !model.busy) { Text("关闭") }
    }
}

/**
 * Shows the note tools, the note list with per-note sync actions and group sharing, the calendar
 * pick list, and the decisions with feedback buttons. Permission launchers call the model once the
 * system dialog returns, whatever the answer.
 */
@Composable
private fun Notes(model: AppViewModel, events: List<LocalEvent>) {
    val decisions by model.decisions.collectAsStateWithLifecycle()
    // Id of the one note whose group list is open, or null. Plain remember resets it when Notes
    // leaves composition.
    var sharing by remember { mutableStateOf<String?>(null) }
    val image = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        // A null result means the picker was dismissed.
        if (uri != null) model.recognize(uri)
    }
    // CaptureService checks each permission itself and reports a refusal as a message.
    val calendar = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { model.readCalendar() }
    // As with the calendar launcher, the grant result is ignored; location and notifyTest run
    // either way.
    val place = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { model.location() }
    val notify = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { model.notifyTest() }
    Text("我的线索", style = MaterialTheme.typography.headlineLarge)
    Actions {
        // An empty EditorDraft opens the editor for a new note through the when in RalberelRoot.
        Button(onClick = { model.editor = EditorDraft() }, enabled = !model.busy) { Text("新建") }
        OutlinedButton(onClick = model::sync, enabled = !model.busy) { Text("同步") }
        OutlinedButton(onClick = model::generate, enabled = !model.busy) { Text("生成建议") }
    }
    Actions {
        OutlinedButton(onClick = { image.launch("image/*") }, enabled = !model.busy) { Text("截图识别") }
        OutlinedButton(onClick = { calendar.launch(Manifest.permission.READ_CALENDAR) }, enabled = !model.busy) { Text("读取日历") }
        OutlinedButton(onClick = { place.launch(Manifest.permission.ACCESS_COARSE_LOCATION) }, enabled = !model.busy) { Text("定位") }
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); below that there
        // is nothing to request, so notifyTest is called directly.
        OutlinedButton(
            onClick = {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) notify.launch(Manifest.permission.POST_NOTIFICATIONS) else model.notifyTest()
            },
            enabled = !model.busy
        ) { Text("通知测试") }
    }
    // Null means no list; an empty list still shows the panel with its placeholder. Picking an
    // entry clears the list and opens a draft built from the entry's text, "calendar", "event" and
    // its start time as occurredAt.
    model.calendarEntries?.let { entries ->
        AgentPanel {
            Text("未来 7 天的日程", style = MaterialTheme.typography.titleMedium)
            if (entries.isEmpty()) Text("没有读取到日程。")
            entries.forEach { entry ->
                TextButton(
                    onClick = {
                        model.calendarEntries = null
                        model.editor = EditorDraft(entry.text, "calendar", "event", occurredAt = entry.startsAt)
                    },
                    enabled = !model.busy
                ) { Text(entry.text) }
            }
            // Unlike the entry buttons, closing stays enabled while busy.
            TextButton(onClick = { model.calendarEntries = null }) { Text("关闭") }
        }
    }
    if (events.isEmpty()) Text("还没有线索。")
    events.forEach { event ->
        AgentPanel {
            Text(event.text)
            Text(syncLabels[event.syncState] ?: event.syncState, style = MaterialTheme.typography.labelLarge)
            Actions {
                TextButton(onClick = { model.edit(event) }, enabled = !model.busy) { Text("编辑") }
                // Any state other than synced offers upload; only a synced note offers sharing.
                // Sharing opens this note's group list and asks the model to load groups so the
                // list below can fill.
                if (event.syncState != "synced") {
                    TextButton(onClick = { model.upload(event.eventId) }, enabled = !model.busy) { Text("上传") }
                } else {
                    TextButton(onClick = { sharing = event.eventId; model.loadGroups() }, enabled = !model.busy) { Text("共享") }
                }
                TextButton(onClick = { model.delete(event.eventId) }, enabled = !model.busy) { Text("删除") }
            }
            if (sharing == event.eventId) {
                if (model.groups.isEmpty()) Text("还没有测试组，请先在「测试组」创建或加入。", style = MaterialTheme.typography.bodySmall)
                model.groups.forEach { group ->
                    OutlinedButton(
                        onClick = { model.share(group.id, event.eventId); sharing = null },
                        enabled = !model.busy
                    ) { Text("共享到 ${group.name}") }
                }
            }
        }
    }
    if (decisions.isNotEmpty()) Text("建议", style = MaterialTheme.typography.titleLarge)
    decisions.forEach { decision ->
        AgentPanel {
            // Parsed again on each recomposition of this panel.
            val body = JSONObject(decision.body)
            Text(readable(body))
            // isNull is true both for a missing key and for a JSON null, so the feedback line
            // appears only when a value is present.
            if (!body.isNull("feedback")) Text("已反馈：${feedbackLabels[body.getString("feedback")] ?: body.getString("feedback")}", style = MaterialTheme.typography.labelLarge)
            Actions {
                // Both buttons stay on after feedback has been given, so a decision can receive
                // feedback again.
                feedbackLabels.forEach { (action, label) ->
                    OutlinedButton(onClick = { model.feedback(decision.decisionId, action) }, enabled = !model.busy) { Text(label) }
                }
            }
        }
    }
}

/**
 * A decision body is the server's JSON: its text fields are shown (lists as bullets); a body with
 * none of them is shown as "key：value" lines.
 */
private fun readable(body: JSONObject): String {
    // Checked in this fixed order, so the output order is title, summary, suggestion, text, items
    // whatever the key order in the JSON.
    val shown = listOf("title", "summary", "suggestion", "text", "items").filter(body::has)
    // Fallback over every key, for example {"a":1} gives "a：1".
    if (shown.isEmpty()) return body.keys().asSequence().joinToString("\n") { "$it：${body.get(it)}" }
    return shown.joinToString("\n") { key ->
        body.optJSONArray(key)?.let { items -> (0 until items.length()).joinToString("\n") { "· ${items.get(it)}" } } ?: body.getString(key)
    }
}

/**
 * Groups are loaded each time this tab enters composition. The name and invite-code fields use
 * plain remember, so they reset when the tab is left. Create and join stay disabled while their
 * field is blank. When groupDetail is set, its members, shares and invite button are shown and act
 * on the detail's id.
 */
@Composable
private fun Groups(model: AppViewModel) {
    var name by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    LaunchedEffect(Unit) { model.loadGroups() }
    Text("我的测试组", style = MaterialTheme.typography.headlineLarge)
    AgentPanel {
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            label = { Text("组名") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            enabled = !model.busy
        )
        Button(onClick = { model.createGroup(name) }, enabled = !model.busy && name.isNotBlank()) { Text("创建") }
        OutlinedTextField(
            value = code,
            onValueChange = { code = it },
            label = { Text("邀请码") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            enabled = !model.busy
        )
        OutlinedButton(onClick = { model.joinGroup(code) }, enabled = !model.busy && code.isNotBlank()) { Text("加入") }
    }
    model.groups.forEach { group ->
        TextButton(onClick = { model.openGroup(group.id) }, enabled = !model.busy) { Text("${group.name} · ${group.role}") }
    }
    model.groupDetail?.let { detail ->
        val id = detail.getString("id")
        AgentPanel {
            Text(detail.optString("name"), style = MaterialTheme.typography.titleLarge)
            Text("成员", style = MaterialTheme.typography.titleMedium)
            detail.itemObjects("members").forEach { member ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Display fields use optString, so a missing name or role shows as empty text.
                    // The ids used by the buttons use getString and must be present.
                    Text("${member.optString("username")} · ${member.optString("role")}", Modifier.weight(1f))
                    TextButton(onClick = { model.removeMember(id, member.getString("id")) }, enabled = !model.busy) { Text("移除") }
                }
            }
            Text("共享的线索", style = MaterialTheme.typography.titleMedium)
            detail.itemObjects("shares").forEach { share ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${share.optString("text")}\n${share.optString("owner")}", Modifier.weight(1f))
                    TextButton(onClick = { model.unshare(id, share.getString("event_id")) }, enabled = !model.busy) { Text("撤回") }
                }
            }
            OutlinedButton(onClick = { model.createInvite(id) }, enabled = !model.busy) { Text("邀请") }
            model.invite?.let { Text("邀请码：${it.optString("code")}", style = MaterialTheme.typography.titleMedium) }
        }
    }
}

/**
 * The selected chip follows the theme flow, not a local value, so it changes only once setTheme
 * has stored the choice. The endpoint shown here is the session's own, read-only.
 */
@Composable
private fun Settings(model: AppViewModel, session: UserSession) {
    val theme by model.theme.collectAsStateWithLifecycle()
    Text("外观与账号", style = MaterialTheme.typography.headlineLarge)
    Text("主题", style = MaterialTheme.typography.titleMedium)
    Actions {
        listOf("system" to "跟随系统", "light" to "浅色", "dark" to "深色").forEach { (value, label) ->
            FilterChip(selected = theme == value, onClick = { model.setTheme(value) }, label = { Text(label) }, enabled = !model.busy)
        }
    }
    Text("账号：${session.username}")
    Text("服务地址：${session.endpoint}", style = MaterialTheme.typography.bodySmall)
    Text("更换服务地址需先退出登录，再在登录页保存新地址。", style = MaterialTheme.typography.bodySmall)
    Button(onClick = model::logout, enabled = !model.busy) { Text("退出登录") }
}
