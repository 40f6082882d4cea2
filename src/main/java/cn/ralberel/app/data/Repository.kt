package cn.ralberel.app.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.work.WorkManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class Repository(private val context: Context, val database: AppDatabase) {
    private val sessions = SessionStore(context)
    private val api = ApiClient()
    private val mutex = Mutex()
    private val sessionState = MutableStateFlow(sessions.load())
    val session: StateFlow<UserSession?> = sessionState.asStateFlow()
    private val settings = context.settingsDataStore
    val endpoint = settings.data.map { it[Keys.endpoint] ?: API_ORIGIN }
    val theme = settings.data.map { it[Keys.theme] ?: "system" }
    /**
     * Switches to the new account's stream on each session change; no session emits an empty list.
     */
    val events = session.flatMapLatest { current ->
        if (current == null) flowOf(emptyList()) else database.events().stream(current.accountKey)
    }
    val decisions = session.flatMapLatest { current ->
        if (current == null) flowOf(emptyList()) else database.decisions().stream(current.accountKey)
    }

    suspend fun setEndpoint(value: String) {
        // A session keeps the endpoint it signed in with, so the setting may only change while
        // signed out.
        if (session.value != null) {
            throw IllegalStateException("请退出当前账号后切换服务")
        }
        val address = ApiClient.validateEndpoint(value)
        settings.edit { it[Keys.endpoint] = address }
    }

    suspend fun setTheme(value: String) {
        settings.edit { it[Keys.theme] = value }
    }

    private fun parseSession(data: JSONObject, endpoint: String): UserSession {
        val user = data.getJSONObject("user")
        return UserSession(
            user.getString("id"),
            user.getString("username"),
            data.getString("access_token"),
            data.getString("refresh_token"),
            endpoint
        )
    }

    private fun publishSession(value: UserSession) {
        sessions.save(value)
        sessionState.value = value
    }

    suspend fun authenticate(username: String, password: String, register: Boolean) = mutex.withLock {
        Validation.credentials(username, password)?.let { throw IllegalArgumentException(it) }
        val server = endpoint.first()
        val path = if (register) "/v1/auth/register" else "/v1/auth/login"
        val body = JSONObject().put("username", username).put("password", password)
        val data = api.call(server, path, "POST", body)
        publishSession(parseSession(data, server))
    }

    suspend fun enterOffline() = mutex.withLock {
        // The "offline" endpoint marks this session; authenticated() refuses it, so its empty
        // tokens are never sent.
        publishSession(UserSession("offline", "离线体验", "", "", "offline"))
    }

    // On a 401 the tokens are refreshed once and the request is retried; a rejected refresh signs out.
    private suspend fun authenticated(path: String, method: String = "GET", body: JSONObject? = null): JSONObject {
        val original = session.value ?: throw IllegalArgumentException("请先登录")
        if (original.endpoint == "offline") {
            throw IllegalStateException("离线体验不连接服务器，请使用测试账号登录")
        }
        return try {
            api.call(original.endpoint, path, method, body, original.accessToken)
        } catch (error: ApiFailure) {
            // Only a 401 triggers the refresh; every other failure passes through unchanged.
            if (error.status != 401) throw error
            val refreshed = try {
                parseSession(
                    api.call(
                        original.endpoint,
                        "/v1/auth/refresh",
                        "POST",
                        JSONObject().put("refresh_token", original.refreshToken)
                    ),
                    original.endpoint
                )
            } catch (refreshError: ApiFailure) {
                // Only a rejected refresh signs out; other refresh failures keep the stored
                // session and rethrow.
                if (refreshError.status == 401) {
                    sessions.clear()
                    sessionState.value = null
                    // The sign-out also cancels this account's unique sync work, keyed by its
                    // accountKey, so no background sync keeps running without a session.
                    WorkManager.getInstance(context).cancelUniqueWork("sync:${original.accountKey}")
                }
                throw refreshError
            }
            // The refreshed tokens are saved before the retry, so they persist even if the retried
            // request fails; a second 401 on the retry is thrown, not refreshed again.
            publishSession(refreshed)
            api.call(refreshed.endpoint, path, method, body, refreshed.accessToken)
        }
    }

}
