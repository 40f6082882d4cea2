// Stand-in for the app's own server (which can't be had): accounts, notes, suggestions, test groups, app update, agent routing; in memory.
package cn.ralberel.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Answered as a non-2xx status with {"detail": detail}. */
class StubFailure(val status: Int, val detail: String) : Exception(detail)

class StubServer(
    private val requestedPort: Int = 0,
    private val release: File? = null,
    private val releaseCode: Long = 0,
    private val releaseName: String = "",
    private val releaseMinSdk: Int = 29,
) {
    private class User(val id: String, val username: String, val secret: String)
    private class Session(val user: String, var access: String, var refresh: String, var expires: Long)
    private class Group(val id: String, val name: String, val members: LinkedHashMap<String, String>, val shares: LinkedHashMap<String, JSONObject>)

    private val users = LinkedHashMap<String, User>()
    private val sessions = ArrayList<Session>()
    private val events = HashMap<String, LinkedHashMap<String, JSONObject>>()
    private val decisions = HashMap<String, LinkedHashMap<String, JSONObject>>()
    private val requests = HashMap<String, String>()
    private val groups = LinkedHashMap<String, Group>()
    private val invites = HashMap<String, String>()
    private val releaseSha = release?.let { hex(MessageDigest.getInstance("SHA-256").digest(it.readBytes())) }
    private val releaseSize = release?.length() ?: 0L
    private val agent = AgentService { user -> synchronized(this) { events[user].orEmpty().mapValues { JSONObject(it.value.toString()) } } }
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    var port = 0; private set

    fun start(): StubServer {
        pool = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0).apply {
            createContext("/") { exchange(it) }; executor = pool; start()
        }
        port = server!!.address.port
        return this
    }

    fun stop() { server?.stop(0); server = null; pool?.shutdownNow() }

    /** Every access token handed out so far answers 401 from now on; refresh tokens stay valid. */
    @Synchronized fun expireTokens() { sessions.forEach { it.expires = 0 } }

    private fun exchange(ex: HttpExchange) {
        try {
            val parts = ex.requestURI.rawPath.split("/").filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
            if (ex.requestMethod == "GET" && parts.size == 4 && parts[1] == "app" && parts[2] == "releases") return sendRelease(ex, parts[3])
            val text = ex.requestBody.use { String(it.readBytes(), Charsets.UTF_8) }
            val body = if (text.isBlank()) null else try { JSONObject(text) } catch (e: JSONException) { throw StubFailure(400, "请求内容不是 JSON 对象") }
            val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
                .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            if (parts.firstOrNull() != "v1") throw StubFailure(404, "没有这个接口")
            val result = synchronized(this) { route(ex.requestMethod, parts.drop(1), query, token, body) }
            send(ex, if (result == null) 204 else 200, result)
        } catch (e: StubFailure) {
            send(ex, e.status, JSONObject().put("detail", e.detail))
        } catch (e: JSONException) {
            send(ex, 422, JSONObject().put("detail", "请求字段不完整：${e.message}"))
        } catch (e: Exception) {
            send(ex, 500, JSONObject().put("detail", "服务端出错：$e"))
        }
    }

    private fun send(ex: HttpExchange, status: Int, json: JSONObject?) {
        val bytes = json?.toString()?.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        try { ex.sendResponseHeaders(status, bytes?.size?.toLong() ?: -1); bytes?.let { ex.responseBody.write(it) } } catch (_: IOException) {}
        ex.close()
    }

    private fun sendRelease(ex: HttpExchange, name: String) {
        if (release == null || name != "$releaseSha.apk") throw StubFailure(404, "没有这个安装包")
        ex.responseHeaders.set("Content-Type", "application/vnd.android.package-archive")
        ex.sendResponseHeaders(200, release.length())
        try { release.inputStream().use { it.copyTo(ex.responseBody) } } catch (_: IOException) {}
        ex.close()
    }

    private fun route(method: String, p: List<String>, query: Map<String, String>, token: String?, body: JSONObject?): JSONObject? {
        fun at(m: String, vararg shape: String) = m == method && p.size == shape.size && shape.indices.all { shape[it] == "*" || shape[it] == p[it] }
        val input = body ?: JSONObject()
        when {
            at("POST", "auth", "register") -> return register(input)
            at("POST", "auth", "login") -> return login(input)
            at("POST", "auth", "refresh") -> return refresh(input.optString("refresh_token"))
            at("GET", "app", "update") -> return update(query)
        }
        val user = user(token)
        return when {
            p.firstOrNull() == "agent" -> agent.handle(method, p.drop(1).joinToString("/"), user.id, body)
            at("POST", "auth", "logout") -> { sessions.removeAll { it.access == token }; JSONObject().put("revoked", true) }
            at("GET", "events") -> JSONObject().put("items", JSONArray(own(events, user).values.toList()))
            at("POST", "events") -> saveEvent(user, input)
            at("DELETE", "events", "*") -> {
                // Suggestions drawn from a removed note go with it.
                own(events, user).remove(p[1]); own(decisions, user).values.removeAll { d -> d.getJSONArray("event_ids").let { a -> (0 until a.length()).any { a.getString(it) == p[1] } } }
                JSONObject().put("deleted", p[1])
            }
            at("POST", "decisions", "generate") -> generate(user, input)
            at("GET", "decisions") -> JSONObject().put("items", JSONArray(own(decisions, user).values.toList()))
            at("PUT", "decisions", "*", "feedback") -> {
                val decision = own(decisions, user)[p[1]] ?: throw StubFailure(404, "没有这条建议")
                val action = input.optString("action").trim().ifEmpty { throw StubFailure(422, "反馈内容不能为空") }
                decision.put("feedback", action).put("feedback_at", Instant.now().toString())
            }
            at("GET", "groups") -> JSONObject().put("items", JSONArray(groups.values.filter { user.id in it.members }.map { summary(it, user) }))
            at("POST", "groups") -> {
                val name = input.optString("name").trim()
                if (name.length !in 1..40) throw StubFailure(422, "组名应为 1–40 字符")
                val group = Group(UUID.randomUUID().toString(), name, linkedMapOf(user.id to "owner"), LinkedHashMap())
                groups[group.id] = group; summary(group, user)
            }
            at("POST", "groups", "join") -> {
                val group = invites[input.optString("code").trim().uppercase()]?.let { groups[it] } ?: throw StubFailure(404, "邀请码无效或已失效")
                group.members.putIfAbsent(user.id, "member"); summary(group, user)
            }
            at("GET", "groups", "*") -> detail(group(p[1], user), user)
            at("POST", "groups", "*", "invites") -> {
                val group = group(p[1], user)
                val code = (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")
                invites[code] = group.id; JSONObject().put("code", code).put("group_id", group.id)
            }
            at("DELETE", "groups", "*", "members", "*") -> {
                val group = group(p[1], user)
                if (group.members[user.id] != "owner") throw StubFailure(403, "只有组长可以移除成员")
                if (p[3] == user.id) throw StubFailure(422, "组长不能移除自己")
                group.members.remove(p[3]) ?: throw StubFailure(404, "该用户不在组内")
                group.shares.values.removeAll { it.getString("owner_id") == p[3] }
                JSONObject().put("removed", p[3])
            }
            at("POST", "groups", "*", "shares") -> {
                val group = group(p[1], user)
                val event = own(events, user)[input.optString("event_id")] ?: throw StubFailure(404, "只能共享已同步的线索")
                val share = JSONObject().put("event_id", event.getString("event_id")).put("text", event.getJSONObject("payload").getString("text"))
                    .put("owner", user.username).put("owner_id", user.id).put("shared_at", Instant.now().toString())
                group.shares[event.getString("event_id")] = share; share
            }
            at("DELETE", "groups", "*", "shares", "*") -> {
                val group = group(p[1], user)
                val share = group.shares[p[3]] ?: throw StubFailure(404, "这条共享不存在或已撤回")
                if (share.getString("owner_id") != user.id && group.members[user.id] != "owner") throw StubFailure(403, "只能撤回自己共享的内容")
                group.shares.remove(p[3]); JSONObject().put("withdrawn", p[3])
            }
            else -> throw StubFailure(404, "没有这个接口")
        }
    }

    private fun secret(username: String, password: String) = hex(MessageDigest.getInstance("SHA-256").digest("$username\u0000$password".toByteArray()))

    private fun register(input: JSONObject): JSONObject {
        val username = input.optString("username").trim(); val password = input.optString("password")
        if (username.isEmpty() || password.isEmpty()) throw StubFailure(422, "用户名和密码不能为空")
        if (username in users) throw StubFailure(409, "用户名已被注册")
        users[username] = User(UUID.randomUUID().toString(), username, secret(username, password))
        return issue(users.getValue(username))
    }

    private fun login(input: JSONObject): JSONObject {
        val username = input.optString("username").trim()
        val user = users[username]?.takeIf { it.secret == secret(username, input.optString("password")) } ?: throw StubFailure(401, "用户名或密码错误")
        return issue(user)
    }

    private fun refresh(token: String): JSONObject {
        val session = sessions.find { it.refresh == token && token.isNotEmpty() } ?: throw StubFailure(401, "登录已失效，请重新登录")
        sessions.remove(session)
        return issue(users.values.first { it.id == session.user })
    }

    private fun issue(user: User): JSONObject {
        val session = Session(user.id, UUID.randomUUID().toString(), UUID.randomUUID().toString(), System.currentTimeMillis() + 30 * 60_000)
        sessions += session
        return JSONObject().put("user", JSONObject().put("id", user.id).put("username", user.username))
            .put("access_token", session.access).put("refresh_token", session.refresh).put("expires_in", 1800)
    }

    private fun user(token: String?): User {
        val session = sessions.find { it.access == token } ?: throw StubFailure(401, "登录已失效，请重新登录")
        if (session.expires <= System.currentTimeMillis()) throw StubFailure(401, "登录已过期")
        return users.values.first { it.id == session.user }
    }

    private fun <T> own(all: HashMap<String, LinkedHashMap<String, T>>, user: User) = all.getOrPut(user.id) { LinkedHashMap() }

    private fun canon(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().toList().associateWith { canon(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { canon(value.get(it)) }
        else -> value
    }

    private fun saveEvent(user: User, input: JSONObject): JSONObject {
        val id = input.getString("event_id"); val revision = input.getInt("revision")
        input.getJSONObject("payload").getString("text")
        if (id.isBlank() || revision < 1) throw StubFailure(422, "线索编号或版本无效")
        val stored = own(events, user)[id]
        if (stored != null) {
            val current = stored.getInt("revision")
            if (revision < current || (revision == current && canon(stored) != canon(input))) throw StubFailure(409, "版本冲突：服务端已有第 $current 版")
            if (revision == current) return stored
        }
        own(events, user)[id] = input
        return input
    }

    private val datePatterns = listOf(
        Regex("\\d{4}[-/年]\\d{1,2}[-/月]\\d{1,2}日?"), Regex("\\d{1,2}月\\d{1,2}[日号]"), Regex("\\d{1,2}[:：]\\d{2}"),
        Regex("今天|明天|后天|今晚|明早|下周[一二三四五六日天]?|周[一二三四五六日天]|星期[一二三四五六日天]"),
    )
    private val keywords = listOf("会议", "开会", "截止", "提交", "考试", "作业", "复习", "报名", "付款", "缴费", "还款", "预约", "面试", "电话", "快递", "出发", "买")

    private fun generate(user: User, input: JSONObject): JSONObject {
        val requestId = input.getString("request_id")
        requests["${user.id}/$requestId"]?.let { own(decisions, user)[it] }?.let { return it }
        val ids = input.getJSONArray("event_ids").let { a -> (0 until a.length()).map { a.getString(it) } }
        if (ids.isEmpty()) throw StubFailure(422, "请至少选择一条线索")
        val texts = ids.map { own(events, user)[it]?.getJSONObject("payload")?.getString("text") ?: throw StubFailure(404, "线索 $it 尚未同步到服务端") }
        val dates = texts.flatMap { text -> datePatterns.flatMap { r -> r.findAll(text).toList() }.sortedBy { it.range.first }.map { it.value } }.distinct()
        val found = keywords.associateWith { k -> texts.sumOf { Regex.fromLiteral(k).findAll(it).count() } }.filterValues { it > 0 }
        val chars = texts.sumOf { it.length }
        val (rule, title, advice) = when {
            dates.isNotEmpty() -> Triple("dates", "按时间安排", "线索中提到的时间：${dates.joinToString("、")}。建议按时间先后处理这 ${texts.size} 条线索，先为「${dates.first()}」的事项设提醒。")
            found.isNotEmpty() -> found.maxBy { it.value }.key.let { top ->
                Triple("keywords", "先处理「$top」", "线索中出现的事项词：${found.entries.joinToString("、") { "${it.key}×${it.value}" }}。建议先处理与「$top」有关的线索，并补上时间。")
            }
            else -> Triple("counts", "整理线索", "共 ${texts.size} 条线索、$chars 字，没有找到时间或事项词。建议补充时间或要做的事后再生成。")
        }
        val decision = JSONObject().put("decision_id", UUID.randomUUID().toString()).put("request_id", requestId).put("event_ids", JSONArray(ids))
            .put("rule", rule).put("title", title).put("suggestion", advice)
            .put("evidence", JSONObject().put("notes", texts.size).put("chars", chars).put("dates", JSONArray(dates)).put("keywords", JSONObject(found)))
            .put("feedback", JSONObject.NULL).put("created_at", Instant.now().toString())
        own(decisions, user)[decision.getString("decision_id")] = decision
        requests["${user.id}/$requestId"] = decision.getString("decision_id")
        return decision
    }

    private fun group(id: String, user: User) = groups[id]?.takeIf { user.id in it.members } ?: throw StubFailure(404, "测试组不存在或你不是成员")

    private fun summary(group: Group, user: User) = JSONObject().put("id", group.id).put("name", group.name).put("role", group.members[user.id])

    private fun detail(group: Group, user: User) = summary(group, user)
        .put("members", JSONArray(group.members.map { (id, role) -> JSONObject().put("id", id).put("username", users.values.first { it.id == id }.username).put("role", role) }))
        .put("shares", JSONArray(group.shares.values.map { JSONObject(it.toString()) }))

    private fun update(query: Map<String, String>): JSONObject? {
        val have = query["version_code"]?.toLongOrNull() ?: throw StubFailure(422, "缺少 version_code")
        if (release == null || query["channel"] != "debug" || releaseCode <= have) return null
        return JSONObject().put("schema_version", 1).put("package_name", "cn.ralberel.app").put("channel", "debug")
            .put("version_code", releaseCode).put("version_name", releaseName).put("sha256", releaseSha).put("size_bytes", releaseSize)
            .put("min_sdk", releaseMinSdk).put("notes", "微光 $releaseName（$releaseCode）调试版")
    }

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
}

/** Arguments: [port (default 8765)] [release file, its version code, its version name]. */
fun main(args: Array<String>) {
    val release = args.getOrNull(1)?.let { File(it) }
    val server = StubServer(args.getOrNull(0)?.toInt() ?: 8765, release, args.getOrNull(2)?.toLong() ?: 0, args.getOrNull(3).orEmpty()).start()
    println("微光 stand-in server on http://127.0.0.1:${server.port}" + (release?.let { " (release ${args.getOrNull(3)} from $it)" } ?: ""))
    Thread.currentThread().join()
}
