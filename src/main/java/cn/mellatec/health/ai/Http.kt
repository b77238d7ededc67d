/*
 * Sends JSON POST requests to backend paths built by AIConfig.url, either waiting for a single
 * JSON object or reading a server-sent event stream line by line. Both calls run on the IO
 * dispatcher and add a Bearer token from Auth when one exists (post only when auth is set). Each
 * call builds its client from the shared client, so base settings are reused while read and call
 * timeouts change per call. Failed statuses and streamed error events are thrown as ApiError.
 */
package cn.mellatec.health.ai

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object Http {
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    private val JSON_TYPE = "application/json".toMediaType()

    /**
     * The call timeout is 15 seconds longer than the read timeout, so 120 gives a 120-second read
     * limit and a 135-second cap on the whole call.
     */
    fun clientWith(timeoutSec: Long): OkHttpClient =
        client.newBuilder()
            .readTimeout(timeoutSec, TimeUnit.SECONDS)
            .callTimeout(timeoutSec + 15, TimeUnit.SECONDS)
            .build()

    /** 非流式 POST 到后端 JSON 端点（自动带 Bearer 令牌），抛 [ApiError]。 */
    suspend fun post(
        path: String,
        body: JsonElement,
        timeoutSec: Long = 120,
        auth: Boolean = true,
    ): JsonObject = withContext(Dispatchers.IO) {
        val rb = body.toString().toRequestBody(JSON_TYPE)
        val req = Request.Builder()
            .url(AIConfig.url(path))
            .post(rb)
            .header("Content-Type", "application/json")
        if (auth) Auth.accessToken()?.let { req.header("Authorization", "Bearer $it") }
        clientWith(timeoutSec).newCall(req.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // A body that is not JSON, or not a JSON object, becomes null instead of failing, so
            // the error mapping below still runs.
            val obj = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull()
            if (!resp.isSuccessful) {
                // With no string error field the message falls back to text like "HTTP 500", and
                // the code falls back to an empty string.
                val msg = obj?.get("error")?.jsonPrimitive?.contentOrNull ?: "HTTP ${resp.code}"
                val code = obj?.get("code")?.jsonPrimitive?.contentOrNull ?: ""
                throw ApiError(resp.code, msg, code)
            }
            // A successful response with an empty or non-object body returns an empty object.
            obj ?: JsonObject(emptyMap())
        }
    }

    /**
     * SSE 流式：逐个回调 token。
     * 遇 `data: [DONE]` 结束；收到 `data: {"error": ...}` 抛 ApiError。
     */
    suspend fun stream(
        path: String,
        body: JsonElement,
        onDelta: suspend (String) -> Unit,
    ) = withContext(Dispatchers.IO) {
        val rb = body.toString().toRequestBody(JSON_TYPE)
        val req = Request.Builder()
            .url(AIConfig.url(path))
            .post(rb)
            .header("Accept", "text/event-stream")
        Auth.accessToken()?.let { req.header("Authorization", "Bearer $it") }
        // Streams always use a 180-second read limit, which gives a 195-second call cap.
        clientWith(180).newCall(req.build()).execute().use { resp ->
            if (!resp.isSuccessful) throw ApiError(resp.code, "HTTP ${resp.code}")
            val source = resp.body!!.source()
            while (!source.exhausted()) {
                val line = source.readUtf8Line() ?: break
                // Lines without the data prefix, such as blank event separators, are skipped.
                if (!line.startsWith("data:")) continue
                val data = line.removePrefix("data:").trim()
                if (data == "[DONE]") break
                // Data lines that do not parse as JSON objects are dropped silently.
                val ev = runCatching { Json.parseToJsonElement(data).jsonObject }.getOrNull() ?: continue
                val delta = ev["delta"]?.jsonPrimitive?.contentOrNull
                if (delta != null) {
                    onDelta(delta)
                    continue
                }
                // The error field is checked only when the event has no delta. The status -2 marks
                // a streamed error rather than an HTTP status.
                ev["error"]?.jsonPrimitive?.contentOrNull?.let {
                    throw ApiError(-2, it)
                }
            }
        }
    }
}
