/*
 * Wraps the server's gene-source endpoints: phone code sending and verification, listing subjects
 * and reports under a gene access token, importing a report, reading guidance settings and
 * streaming generated guidance. Every call except the stream goes through one private helper that
 * attaches the bearer token from Auth, requires an HTTPS base URL and turns non-success replies
 * into GeneSourceFailure, using the server's error and code when the body is a JSON object. The
 * calls run in order: send, then verify with the returned challenge id, then subjects, reports and
 * import with the grant token. Streaming reads server-sent events and passes each guidance object
 * to a callback.
 */
package cn.mellatec.health.ai

import cn.mellatec.health.data.json
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

object GeneSourceService {

    private suspend fun request(path: String, body: JsonObject, method: String = "POST", timeoutSec: Long = 90): JsonObject = withContext(Dispatchers.IO) {
        val token = Auth.accessToken() ?: throw GeneSourceFailure("", "AUTH_UNAVAILABLE")
        val configuredBase = AIConfig.serverBaseURL.trimEnd('/')
        val url = "$configuredBase/gene-source/$path"
        // Checked after the token is fetched but before any network call; a non-HTTPS base fails
        // with code HTTPS_REQUIRED and an empty message.
        if (!url.startsWith("https://")) throw GeneSourceFailure("", "HTTPS_REQUIRED")
        val requestBuilder = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .header("Content-Type", "application/json")
            .header("Cache-Control", "no-cache")
        if (method == "GET") requestBuilder.get()
        else requestBuilder.post(body.toString().toRequestBody("application/json".toMediaType()))
        val response: Response = try {
            Http.clientWith(timeoutSec).newCall(requestBuilder.build()).execute()
        } catch (e: Exception) {
            throw GeneSourceFailure("报告服务暂时不可用，请稍后重试。", "REQUEST_FAILED")
        }
        response.use { res ->
            val responseText = res.body?.string().orEmpty()
            // A body that is not a JSON object becomes null instead of throwing, so error replies
            // still reach the fallback message and code below.
            val responseJson = runCatching { Json.parseToJsonElement(responseText).jsonObject }.getOrNull()
            if (!res.isSuccessful) {
                val code = responseJson?.str("code")
                // An expired session is reset before the failure is reported
                if (code == "AUTH_REQUIRED") Auth.resetAndReanon()
                throw GeneSourceFailure(
                    responseJson?.strOrNull("error") ?: "报告服务暂时不可用，请稍后重试。",
                    responseJson?.strOrNull("code") ?: "REQUEST_FAILED"
                )
            }
            // A successful reply whose body is empty or not an object yields an empty object, so
            // callers' field reads find nothing.
            responseJson ?: JsonObject(emptyMap())
        }
    }

    suspend fun send(phone: String): GeneSourceOTP {
        val o = request("", buildJsonObject { put("phone", phone); put("consent", true) })
        // The 300 and 60 defaults apply whenever int returns null for those fields.
        return GeneSourceOTP(o.str("challenge_id"), o.int("expires_in") ?: 300, o.int("retry_after") ?: 60, o.str("phone_hint"))
    }

    suspend fun verify(phone: String, challenge: String, code: String): GeneSourceGrant {
        val o = request("otp/verify", buildJsonObject { put("phone", phone); put("challenge_id", challenge); put("code", code); put("consent", true) })
        // The grant lifetime falls back to 600 when expires_in is absent.
        return GeneSourceGrant(o.str("gene_access_token"), o.int("expires_in") ?: 600)
    }

    suspend fun subjects(grant: String): List<GeneSourceSubject> {
        val o = request("subjects", buildJsonObject { put("gene_access_token", grant) })
        // Array entries that are not objects are dropped, and a missing completed_report_available
        // counts as false.
        return o.arr("subjects").mapNotNull { (it as? JsonObject)?.let { x ->
            GeneSourceSubject(x.str("owner_id"), x.str("name"), x.str(""), x.str("identity_hint"), x.bool("completed_report_available") ?: false)
        } }
    }

    suspend fun reports(grant: String, owner: String): List<GeneSourceReport> {
        val o = request("reports", buildJsonObject { put("gene_access_token", grant); put("owner_id", owner) })
        return o.arr("reports").mapNotNull { (it as? JsonObject)?.let { x ->
            GeneSourceReport(x.str("report_id"), x.str("title"), x.str("version"), x.str("released_at"), x.str("sample_hint"))
        } }
    }

    suspend fun importReport(grant: String, owner: String, report: String): GeneSourceImport {
        val o = request("import", buildJsonObject { put("gene_access_token", grant); put("owner_id", owner); put("report_id", report) })
        // Decoded with the shared json instance from the data package, while error bodies are
        // parsed with the default Json.
        return json.decodeFromJsonElement(GeneSourceImport.serializer(), o)
    }

    suspend fun guidanceSettings(): HealthGuidanceSettings {
        // GET request; the helper does not attach the empty body.
        val o = request("guidance/config", JsonObject(emptyMap()), "GET")
        return json.decodeFromJsonElement(HealthGuidanceSettings.serializer(), o)
    }

    suspend fun streamGuidance(
        sources: List<GeneReportSource>,
        context: HealthGuidanceContext,
        onUpdate: suspend (GeneGuidance) -> Unit
    ) = withContext(Dispatchers.IO) {
        val token = Auth.accessToken() ?: throw GeneSourceFailure("", "AUTH_UNAVAILABLE")
        val request = Request.Builder()
            .url("${AIConfig.serverBaseURL.trimEnd('/')}/gene-source/guidance")
            .header("Authorization", "Bearer $token")
            .header("Accept", "text/event-stream")
            .post(
                buildJsonObject {
                    put("sources", json.encodeToJsonElement(ListSerializer(GeneReportSource.serializer()), sources))
                    put("context", json.encodeToJsonElement(HealthGuidanceContext.serializer(), context))
                }.toString().toRequestBody("application/json".toMediaType())
            )
            .build()
        // Uses a 600-second client timeout, since the response stays open while guidance is
        // generated.
        Http.clientWith(600).newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // The error body is cut to 12000 characters before parsing; a longer JSON body
                // then fails to parse and the generic message is used.
                val text = response.body?.string()?.take(12000).orEmpty()
                val responseJson = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull()
                throw GeneSourceFailure(
                    responseJson?.strOrNull("error") ?: "健康指导服务暂时不可用，请稍后重试。",
                    responseJson?.strOrNull("code") ?: "REQUEST_FAILED"
                )
            }
            // Set only by a "complete" event, so a stream that ends without one throws after
            // earlier updates have already been delivered.
            var completed = false
            val source = checkNotNull(response.body).source()
            // Server-sent events: only "data: " lines carry a JSON payload
            while (!source.exhausted()) {
                val line = source.readUtf8Line() ?: break
                if (!line.startsWith("data: ")) continue
                // A malformed data line throws the parser's exception rather than
                // GeneSourceFailure.
                val event = Json.parseToJsonElement(line.removePrefix("data: ")).jsonObject
                if (event.str("type") == "error") {
                    val error = event.strOrNull("error") ?: "健康指导生成失败，请稍后重试。"
                    val code = event.strOrNull("code") ?: "GUIDANCE_GENERATION_FAILED"
                    throw GeneSourceFailure(error, code)
                }
                val guidance = event.obj("guidance")
                if (guidance != null) {
                    val update = json.decodeFromJsonElement(GeneGuidance.serializer(), guidance)
                    // The loop waits for the callback on the main thread, so updates arrive one at
                    // a time in stream order.
                    withContext(Dispatchers.Main) { onUpdate(update) }
                }
                // A "complete" event that also carries guidance has that guidance delivered before
                // it is marked complete.
                if (event.str("type") == "complete") completed = true
            }
            if (!completed) throw GeneSourceFailure("连接中断，已完成的指导已保存，请重试剩余部分。", "GUIDANCE_STREAM_INTERRUPTED")
        }
    }
}
