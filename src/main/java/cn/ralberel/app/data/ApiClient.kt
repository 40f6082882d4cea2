/*
 * Sends JSON requests over HTTP on the IO dispatcher and turns every non-success or unreadable
 * reply into an ApiFailure. validateEndpoint cleans up the server base address that call later
 * joins with each path.
 */
package cn.ralberel.app.data

import java.net.URI
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

class ApiClient {
    /**
     * Because redirects are not followed, a 3xx reply comes back unsuccessful and call throws
     * instead of following it to another host.
     */
    private val client = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).callTimeout(40, TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false).build()
    suspend fun call(endpoint: String, path: String, method: String = "GET", body: JSONObject? = null, token: String? = null): JSONObject = withContext(Dispatchers.IO) {
        // The URL is plain string concatenation, so the endpoint must have no trailing slash and
        // the path must start with one, as validateEndpoint ensures.
        val request = Request.Builder().url(endpoint + path); token?.let{request.header("Authorization", "Bearer $it")}
        val requestBody = body?.toString()?.toRequestBody("application/json; charset=utf-8".toMediaType())
        // OkHttp requires a body for POST and PUT, so "{}" is sent when none is given; every other
        // method sends no body, even if one was passed.
        request.method(method, if (method == "POST" || method == "PUT") (requestBody ?: "{}".toRequestBody("application/json".toMediaType())) else null)
        client.newCall(request.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // An empty or non-JSON reply becomes an empty object here, so the checks below still
            // run.
            val json = try { JSONObject(text) } catch (e: Exception) { JSONObject() }
            // A string "detail" field from the server becomes the message; otherwise a generic
            // message with the status code is used.
            if (!response.isSuccessful) throw ApiFailure(response.code, json.opt("detail") as? String ?: "请求失败（${response.code}），请检查输入或服务端状态")
            // A successful reply that parsed to an empty object, including one with a non-JSON
            // body, is reported as status 502.
            if (json.length() == 0) throw ApiFailure(502, "服务端返回了无法识别的内容"); json
        }
    }
    companion object {
        fun validateEndpoint(input: String): String {
            val value = input.trim().trimEnd('/'); val uri = try { URI(value) } catch (e: Exception) { throw IllegalArgumentException("请输入完整服务地址") }
            require(uri.scheme in listOf("http", "https") && !uri.host.isNullOrBlank() && uri.userInfo == null && uri.query == null && uri.fragment == null && uri.path.orEmpty().isEmpty()) { "地址格式示例 http://127.0.0.1:8765，不含路径和账号" }
            return value
        }
    }
}
