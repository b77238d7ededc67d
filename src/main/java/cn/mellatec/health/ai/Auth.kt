/*
 * Keeps an anonymous JWT session. The token is stored in Prefs and cached in memory, and is
 * checked for expiry by decoding the exp claim in its payload. ensureSession, accessToken and
 * resetAndReanon all run under one Mutex and fall back to signupAnon. signupAnon POSTs to
 * auth/anon and stores the returned token and user id. deleteServerAccount reads the token without
 * the lock and sends a DELETE.
 */
package cn.mellatec.health.ai

import android.util.Base64
import cn.mellatec.health.data.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * anon-JWT 会话生命周期。App 只持 access，JWT 存 [Prefs]，解码 payload 取 exp 判到期。
 *
 * API：[ensureSession]（冷启调一次）/ [accessToken]（拿 Bearer，过期自动重建）/
 * [resetAndReanon]（删号后换身份）/ [deleteServerAccount]（删除后端账号）。
 */
object Auth {
    private const val KEY_JWT = "tg.auth.jwt"
    private const val KEY_USER = "tg.auth.userId"

    /**
     * The Mutex is not reentrant, and signupAnon takes no lock itself, so signupAnon is only
     * called while this lock is already held.
     */
    private val lock = Mutex()
    /** 内存缓存的 access JWT（lock 内读写）。 */
    private var cached: String? = null

    /** 冷启调一次：有效会话就用，否则 POST auth/anon 静默建号。 */
    suspend fun ensureSession() {
        lock.withLock {
            val t = Prefs.string(KEY_JWT)
            if (t != null && !isExpired(t)) cached = t else signupAnon()
        }
    }

    /** 取有效 access（过期/缺失自动重建）。重建失败返回 null。 */
    suspend fun accessToken(): String? = lock.withLock {
        val t = cached ?: Prefs.string(KEY_JWT)
        if (t != null && !isExpired(t)) {
            cached = t
            return@withLock t
        }
        // signupAnon sets cached only when it succeeds. Otherwise cached keeps whatever value it
        // had before this call.
        signupAnon()
        cached
    }

    /** 删号后换身份：清凭证重建 anon。 */
    suspend fun resetAndReanon() = lock.withLock {
        Prefs.remove(KEY_JWT)
        Prefs.remove(KEY_USER)
        cached = null
        signupAnon()
    }

    /**
     * 删后端账号：DELETE account，200/401 皆算成功；无凭证时直接返回。
     */
    suspend fun deleteServerAccount() {
        withContext(Dispatchers.IO) {
            // If neither the cache nor Prefs holds a token, the call returns without sending a
            // request and without throwing.
            val token = cached ?: Prefs.string(KEY_JWT) ?: return@withContext
            val req = Request.Builder()
                .url(AIConfig.url("account"))
                .delete()
                .header("Authorization", "Bearer $token")
                .build()
            val code = try {
                Http.clientWith(timeoutSec = 15).newCall(req).execute().use { it.code }
            } catch (e: Exception) {
                throw DeleteError()
            }
            // Only 200 and 401 pass. Any other status, for example 500, throws DeleteError, as
            // does any exception during the call.
            if (code != 200 && code != 401) throw DeleteError()
        }
    }

    class DeleteError : Exception("删除失败，请检查网络后重试。")

    // MARK: - Internal

    private suspend fun signupAnon() {
        withContext(Dispatchers.IO) {
            try {
                val req = Request.Builder()
                    .url(AIConfig.url("auth/anon"))
                    .post(ByteArray(0).toRequestBody(null))
                    .build()
                Http.clientWith(timeoutSec = 15).newCall(req).execute().use { resp ->
                    if (resp.code != 200) return@use
                    val root = Json.parseToJsonElement(
                        resp.body!!.string()
                    ).jsonObject
                    // An empty access_token is ignored, so Prefs and cached stay unchanged and the
                    // session remains missing.
                    root.str("access_token").takeIf { it.isNotEmpty() }?.let { access ->
                        Prefs.setString(KEY_JWT, access)
                        // user_id is optional, and a stored id is only replaced when the response
                        // carries one.
                        root.strOrNull("user_id")?.let { Prefs.setString(KEY_USER, it) }
                        cached = access
                    }
                }
            } catch (e: Exception) {
                // 网络或解析失败时保持无会话，下次取 token 再试
            }
        }
    }

    /** 解码 JWT payload 的 exp，提前一天视为到期。坏 token 返回 true（下次重建）。 */
    private fun isExpired(jwt: String): Boolean {
        val parts = jwt.split(".")
        if (parts.size != 3) return true
        return try {
            val payload = Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
            val root = Json.parseToJsonElement(
                String(payload, Charsets.UTF_8)
            ).jsonObject
            // A payload without exp counts as expired, which forces a new signup.
            val exp = root.dbl("exp") ?: return true
            // Expiry is moved a day earlier. With exp = 1000000, the token counts as expired from
            // second 913600 onward.
            System.currentTimeMillis() / 1000.0 >= exp - 86400
        } catch (e: Exception) {
            true
        }
    }
}
