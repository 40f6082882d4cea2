/*
 * Checks a release description from the server and builds an AppRelease only if every field
 * passes. Each failed check throws IllegalArgumentException, and a missing required field throws
 * JSONException.
 */
package cn.ralberel.app.data

import java.net.URI
import java.net.URISyntaxException

import org.json.JSONException
import org.json.JSONObject

data class AppRelease(val code: Long, val name: String, val sha256: String, val size: Long, val minSdk: Int, val notes: String, val url: String, val endpoint: String) {
    companion object {
        /**
         * 200 MiB, which is 209,715,200 bytes.
         */
        const val MAX_SIZE = 200L * 1024 * 1024
        @Throws(URISyntaxException::class, JSONException::class)
        fun parse(json: JSONObject, endpoint: String, channel: String, allowHttp: Boolean): AppRelease {
            require(json.getInt("schema_version") == 1) { "暂不支持此更新格式" }
            require(json.getString("package_name") == "cn.ralberel.app" && json.getString("channel") == channel) { "更新包不适用于当前应用" }
            val code = json.getLong("version_code"); val name = json.getString("version_name"); val sha = json.getString("sha256")
            val size = json.getLong("size_bytes"); val minSdk = json.getInt("min_sdk"); val notes = json.optString("notes")
            // The name must be 1 to 40 characters, notes at most 4000, and minSdk at least 29.
            require(code > 0 && name.length in 1..40 && minSdk >= 29 && notes.length <= 4000) { "更新信息不完整" }
            // The hash must be exactly 64 lowercase hex characters; uppercase is rejected.
            require(sha.matches(Regex("^[a-f0-9]{64}$")) && size in 1..MAX_SIZE) { "更新包校验信息无效" }
            // With no download_url, the file is fetched by its hash from the endpoint, for example
            // "$endpoint/v1/app/releases/<sha>.apk".
            val supplied = json.optString("download_url"); val url = supplied.ifBlank { "$endpoint/v1/app/releases/$sha.apk" }
            val download = URI(url); val server = URI(endpoint)
            require(download.host != null && download.userInfo == null && download.fragment == null) { "更新下载地址无效" }
            // Plain HTTP is accepted only when allowed, when the URL is this default, and when it
            // has the same host and port as the endpoint; a URL the server supplies must use
            // https.
            require(download.scheme == "https" || (allowHttp && supplied.isBlank() && download.scheme == "http" && download.authority == server.authority)) { "更新下载需要安全连接" }
            return AppRelease(code, name, sha, size, minSdk, notes, url, endpoint)
        }
    }
}
