/*
 * Keeps one UserSession in the private SharedPreferences file named session, one string key per
 * field. load returns null when the id key is absent and reads any other missing field as an empty
 * string. save writes all five keys. clear wipes the file, so the next load returns null.
 */
package cn.ralberel.app.data

import android.content.Context

/**
 * Keeps the signed-in session across restarts; a missing id means nobody is signed in.
 */
class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    fun load(): UserSession? {
        val id = prefs.getString("id", null) ?: return null
        return UserSession(
            id,
            prefs.getString("username", "").orEmpty(),
            prefs.getString("access_token", "").orEmpty(),
            prefs.getString("refresh_token", "").orEmpty(),
            prefs.getString("endpoint", "").orEmpty()
        )
    }

    fun save(value: UserSession) {
        // apply writes asynchronously, but a load made right after save already sees the new
        // values in memory.
        prefs.edit()
            .putString("id", value.id)
            .putString("username", value.username)
            .putString("access_token", value.accessToken)
            .putString("refresh_token", value.refreshToken)
            .putString("endpoint", value.endpoint)
            .apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }
}
