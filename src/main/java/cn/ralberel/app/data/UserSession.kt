package cn.ralberel.app.data

/**
 * accountKey joins the user id with the server it came from, so the same id on two servers keeps
 * separate rows and sync work.
 */
data class UserSession(
    val id: String,
    val username: String,
    val accessToken: String,
    val refreshToken: String,
    val endpoint: String,
) {
    val accountKey: String get() = "$id@$endpoint"
}
