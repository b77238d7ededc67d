/*
 * Holds assessment state for a Compose screen. Callers fill checkup and geneSignalsRaw, then load
 * posts them with a stored profile to the assess endpoint and keeps the returned cards. cards,
 * loading, lastGeneratedAt and basis are Compose state, so the UI recomposes when they change;
 * groups buckets the cards by priority for display.
 */
package cn.mellatec.health.ai

import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import cn.mellatec.health.data.Prefs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

object AssessStore {
    // 依赖屏从多源收到的数据：体检 + 基因信号 + 问卷画像
    var checkup: CheckupUpload? = null
    var geneSignalsRaw: String? = null

    // 排序：红→琥→橙→蓝→绿
    private val order = mapOf("red" to 0, "amber" to 1, "orange" to 2, "blue" to 3, "green" to 4)
    private val labels = mapOf(
        "red" to "最高优先 · 基因高危 + 体检异常",
        "amber" to "需临床排查",
        "orange" to "生活方式驱动 · 可逆",
        "blue" to "重点预防 · 提前防",
        "green" to "维持",
    )

    var cards by mutableStateOf<List<AssessCard>>(emptyList())
    var loading by mutableStateOf(false)
    var loaded = false
        private set
    var lastLoadSucceeded: Boolean = false
        private set
    var lastGeneratedAt by mutableStateOf<Long?>(null)
    var basis by mutableStateOf("")   // 可解释依据（体检/基因信号/问卷）

    /**
     * Clearing loaded makes the next load fetch again.
     */
    fun reset() { cards = emptyList(); loaded = false; checkup = null; geneSignalsRaw = null }

    // allowSampleFallback=false 时，请求失败会清除 loaded 标记，下次调用将重新请求
    suspend fun load(force: Boolean = false, allowSampleFallback: Boolean = true) {
        // After one success, further calls do nothing unless force is true.
        if (loaded && !force) return
        lastLoadSucceeded = false
        loading = true
        try {
            // —— 组装 context：无任何数据时发送空对象 ——
            val ctx = buildJsonObject {
                checkup?.let { put("checkup", it.json()) }
                geneSignalsRaw?.takeIf { it.isNotEmpty() }?.let {
                    // Gene signals that fail to parse as JSON are left out of the request without
                    // an error.
                    runCatching { Json.parseToJsonElement(it) }.getOrNull()?.let { e -> put("gene_signals", e) }
                }
                Prefs.string("tg.profile.ctx")?.let { p ->
                    runCatching { Json.parseToJsonElement(p) }.getOrNull()?.let { e -> put("profile", e) }
                }
            }
            // When there is no data, the request sends a bare {} instead of {"context":{}}.
            val body = if (ctx.isEmpty()) JsonObject(emptyMap()) else buildJsonObject { put("context", ctx) }

            val res = Http.post("assess", body)
            // Entries that are not JSON objects are skipped.
            cards = res.arr("cards").mapNotNull { (it as? JsonObject)?.let { o -> AssessCard(o) } }
            loaded = true
            lastLoadSucceeded = true
            lastGeneratedAt = System.currentTimeMillis()
            // 可解释依据
            val parts = mutableListOf<String>()
            // The length > 2 test treats "{}" or "[]" as having no gene signals, even though it is
            // the raw string that is measured, not the parsed result.
            checkup?.let { c -> parts += "体检 ${c.abnormal.size + c.normalNotable.size} 项（异常 ${c.abnormal.size}）" }
                ?: parts.add(if ((geneSignalsRaw ?: "").length > 2) "未上传体检" else "未上传体检（样例演示）")
            parts += if ((geneSignalsRaw ?: "").length > 2) "基因信号" else "无基因信号"
            parts += if (ctx["profile"] != null) "问卷画像" else "未做问卷"
            basis = parts.joinToString(" · ")
        } catch (e: Exception) {
            Log.w("Assess", "服务端失败：${e.message}")
            // On failure, cards and basis keep their previous values; loaded stays as it was
            // unless fallback is disallowed.
            if (!allowSampleFallback) {
                loaded = false
            }
        } finally { loading = false }
    }

    data class Group(val priority: String, val label: String, val cards: List<AssessCard>)
    /**
     * Groups follow the order map, with red first; empty groups and priorities outside the five
     * keys are left out.
     */
    val groups: List<Group>
        get() = order.keys.sortedBy { order[it] }.mapNotNull { p ->
            val sub = cards.filter { it.priority == p }; if (sub.isEmpty()) null else Group(p, labels[p] ?: "", sub)
        }
}
