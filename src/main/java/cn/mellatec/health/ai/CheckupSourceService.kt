/*
 * Pulls checkup reports from the server's checkup-source endpoints and stores their metrics
 * locally. The flow is: send a phone OTP, verify it to get an access token, use that token with
 * the subject name to discover organizations and list their reports, then import one report. save
 * writes the imported metrics into Store. Every network call goes through request, which runs on
 * the IO dispatcher and turns any failure into CheckupSourceFailure.
 */
package cn.mellatec.health.ai

import cn.mellatec.health.data.MetricItem
import cn.mellatec.health.data.Store
import cn.mellatec.health.data.now
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object CheckupSourceService {
    /** 向 /checkup-source/{path} POST JSON，带 bearer token；失败时抛出 CheckupSourceFailure。 */
    private suspend fun request(path: String, body: JsonObject): JsonObject = withContext(Dispatchers.IO) {
        // With no token from Auth, the call fails with AUTH_UNAVAILABLE before any network work is
        // done.
        val token = Auth.accessToken()
            ?: throw CheckupSourceFailure("连接服务失败，请检查网络后重试。", "AUTH_UNAVAILABLE")
        // trimEnd keeps a base URL that ends in "/" from producing a double slash before
        // checkup-source.
        val url = AIConfig.serverBaseURL.trimEnd('/') + "/checkup-source/" + path
        val req = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .header("Content-Type", "application/json")
            .header("Cache-Control", "no-cache")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        // 使用 90 秒超时的客户端
        val resp = try {
            Http.clientWith(90).newCall(req).execute()
        } catch (e: Exception) {
            // Any exception from execute, such as a timeout after 90 seconds or a connection
            // error, becomes the NETWORK code, and its own message is dropped.
            throw CheckupSourceFailure("网络连接失败，请检查网络后重试。", "NETWORK")
        }
        resp.use { r ->
            val text = r.body?.string().orEmpty()
            // 服务端失败返回结构化 { error, code }；JSON 解析失败时按 null 处理，使用默认提示。
            val json = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull()
            // On a non-2xx status, the server's error and code are used when the body parsed as an
            // object; otherwise the defaults below apply.
            if (!r.isSuccessful) {
                // Auth.resetAndReanon runs before the throw, so the caller still gets the failure
                // and must retry the call itself.
                if (json?.str("code") == "AUTH_REQUIRED") Auth.resetAndReanon()
                val msg = json?.strOrNull("error") ?: "报告服务暂时不可用，请稍后重试。"
                val code = json?.strOrNull("code") ?: "REQUEST_FAILED"
                throw CheckupSourceFailure(msg, code)
            }
            // A successful response whose body is empty or not a JSON object yields an empty
            // object, so the field reads in callers fall back to their defaults.
            json ?: JsonObject(emptyMap())
        }
    }

    suspend fun send(phone: String): CheckupSourceOTP = request("otp/send",
        buildJsonObject { put("phone", phone); put("consent", true) }).let {
        // When a field is absent, expires_in falls back to 300 and retry_after to 60.
        CheckupSourceOTP(it.str("challenge_id"), it.int("expires_in") ?: 300,
            it.int("retry_after") ?: 60, it.str("phone_hint"))
    }

    /**
     * The returned token is the grant that organizations, reports and importReport need.
     */
    suspend fun verify(phone: String, challenge: String, code: String): String =
        request("otp/verify", buildJsonObject {
            put("phone", phone); put("challenge_id", challenge); put("code", code)
            put("consent", true)
        }).str("checkup_access_token")

    suspend fun organizations(grant: String, name: String): List<CheckupSourceOrganization> {
        val obj = request("discover", buildJsonObject {
            put("checkup_access_token", grant); put("subject_name", name)
        })
        // Array entries that are not JSON objects are skipped without an error.
        return obj.arr("organizations").mapNotNull { it as? JsonObject }.map {
            CheckupSourceOrganization(
                it.str("organization_code"), it.str("organization_name"), it.str("province"),
                it.int("report_count") ?: 0, it.str("latest_exam_date"),
            )
        }
    }

    suspend fun reports(
        grant: String,
        name: String,
        organization: String,
    ): List<CheckupSourceReport> {
        val obj = request("reports", buildJsonObject {
            put("checkup_access_token", grant); put("subject_name", name)
            put("organization_code", organization)
        })
        return obj.arr("reports").mapNotNull { it as? JsonObject }.map {
            CheckupSourceReport(
                it.str("sgl_check_id"), it.str("report_type"), it.str("title"),
                it.str("exam_date"), it.str("organization_name"),
            )
        }
    }

    suspend fun importReport(
        grant: String,
        name: String,
        organization: String,
        report: CheckupSourceReport,
    ): CheckupSourceImport {
        val obj = request("import", buildJsonObject {
            put("checkup_access_token", grant); put("subject_name", name)
            put("organization_code", organization)
            // report.id is sent as sgl_check_id, and reportType must come from the same listed
            // report.
            put("sgl_check_id", report.id); put("report_type", report.reportType)
        })
        return CheckupSourceImport(
            obj.str("source_id"), obj.str("provider"), obj.str("exam_date"), obj.str("title"),
            obj.arr("metrics").mapNotNull { it as? JsonObject },
        )
    }

    /**
     * 先删除同一 sourceId 的旧指标，再把 /import 返回的 `metrics` 写入本地 Store。
     * reportID 用 sourceId。
     */
    fun save(r: CheckupSourceImport, db: Store = Store.shared): Int {
        // Removing first means re-importing the same source replaces its metrics instead of
        // duplicating them.
        db.metrics.removeAll { it.reportID == r.sourceId }
        val date = normalizedDate(r.examDate)
        val now = now()
        // The index is stored as each metric's position, which keeps the server's order.
        r.metrics.forEachIndexed { index, it ->
            val value = it.str("value")
            // A value counts as text if it does not start with an optional comparator, spaces, an
            // optional minus and a digit, and is longer than 8 characters; "<5.0 mmol/L" fails the
            // first test, while a long descriptive finding passes both.
            val isTextResult = !Regex("""^[<>≤≥]?\s*-?\d""").containsMatchIn(value) && value.length > 8
            // An explicit note wins; otherwise a text result is copied into the note, and an empty
            // note is stored as null.
            val note = it.str("note").ifEmpty { if (isTextResult) value else "" }
            db.metrics.add(MetricItem(
                it.str("name"), value, it.str("unit"), it.str("reference"),
                it.str("status").ifEmpty { "normal" }, note.ifEmpty { null },
                it.str("sys"), index, r.sourceId, date, now,
            ))
        }
        // Store is persisted once, after all the rows are added.
        db.save()
        // The count is every metric returned by the import, including ones with empty fields.
        return r.metrics.size
    }

    fun normalizedDate(s: String): String {
        // 直接捕获年/月/日三组，格式化时显式补零；无法识别时用今天的日期。
        val m = Regex("""^(\d{4})[-/.](\d{1,2})[-/.](\d{1,2})""").find(s.trim())
            ?: return LocalDate.now().toString()
        // Only the leading date is used, and anything after the day is ignored; a month or day of
        // "3" becomes "03" when formatted.
        val (y, mo, d) = m.destructured
        return "%04d-%02d-%02d".format(y.toInt(), mo.toInt(), d.toInt())
    }
}
