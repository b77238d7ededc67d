/*
 * Builds a snapshot of a user's health context as an ordered list of labelled facts, then derives
 * hashes from it. build gathers facts in a fixed order: the completed questionnaire, profile
 * fields, narrative, the chat summary, recent user messages, and the latest checkup metrics.
 * fingerprint hashes the serialized fact list. revision combines that hash with the gene report
 * fingerprint and the model settings.
 */
package cn.mellatec.health.ai

import cn.mellatec.health.data.ChatMessage
import cn.mellatec.health.data.HealthProfile
import cn.mellatec.health.data.MetricItem
import cn.mellatec.health.data.PersonalProfile
import cn.mellatec.health.data.ProfileFieldItem
import cn.mellatec.health.data.json
import java.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.encodeToJsonElement

@Serializable
data class HealthGuidanceContext(
    var facts: List<HealthContextFact> = emptyList()
) {
    /**
     * Serializes the whole context and passes the result through sorted() before hashing, so any
     * change to any fact changes the value.
     */
    val fingerprint: String
        get() = sha256(json.encodeToJsonElement(this).sorted().toString())

    /**
     * Joins four parts with newlines in a fixed order. Changing only the model or prompt_version
     * still yields a new revision for identical facts and records.
     */
    fun revision(
        records: List<GeneStoredReport>,
        settings: HealthGuidanceSettings
    ): String = sha256(
        listOf(GeneReportMerger.fingerprint(records), fingerprint, settings.model, settings.prompt_version).joinToString("\n")
    )

    companion object {
        fun build(
            personal: PersonalProfile?,
            profile: HealthProfile?,
            fields: List<ProfileFieldItem>,
            messages: List<ChatMessage>,
            metrics: List<MetricItem>
        ): HealthGuidanceContext {
            val result = mutableListOf<HealthContextFact>()

            // Blank text yields no fact at all, so empty sources leave no trace. Every key gets
            // the "context/" prefix.
            fun add(key: String, kind: String, label: String, text: String, date: String = "", confidence: Double? = null) {
                if (text.isBlank()) return
                result += HealthContextFact("context/$key", kind, label, text, date, confidence)
            }
            // Null, zero or negative times give "". Otherwise the fractional seconds are cut, so a
            // time ending ".123Z" ends in "Z".
            fun formatDate(value: Long?): String {
                if (value == null || value <= 0L) return ""
                return Instant.ofEpochMilli(value).toString().replace(Regex("\\.\\d+Z$"), "Z")
            }

            if (personal != null && personal.questionnaireDone) {
                var text = personal.markdown()
                if (personal.bpSys > 0 || personal.bpDia > 0) {
                    text = "$text\n- 血压原始录入：收缩压=${personal.bpSys}，舒张压=${personal.bpDia}。" +
                        "必须保持原值与对应标签，不自动交换或修正。"
                    // The order note is added only when both values are positive and systolic is
                    // not above diastolic. For example, 80/120 or 90/90 gets the note, but 120/80
                    // does not.
                    if (personal.bpSys > 0 && personal.bpDia > 0 && personal.bpSys <= personal.bpDia) {
                        text += "顺序可能有误，需用户核实；不据此判定血压状态。"
                    }
                }
                add("questionnaire", "questionnaire", "用户问卷（自述与派生评分）", text, formatDate(personal.updatedAt), 1.0)
            }

            // Sorting by key, source and value makes the index-based keys independent of input
            // order. A skipped questionnaire field still consumes its index, so the keys can have
            // gaps.
            fields.filter { it.filled && it.value.isNotEmpty() }
                .sortedWith(compareBy({ it.key }, { it.source }, { it.value }))
                .forEachIndexed { index, field ->
                    if (field.source == "问卷" && personal?.questionnaireDone == true) return@forEachIndexed
                    add(
                        "field/$index",
                        if (field.source == "问卷") "questionnaire" else "user_reported",
                        if (field.source == "问卷") "历史问卷" else "对话提取画像（待核实）",
                        "${field.key}：${field.value}",
                        formatDate(field.updatedAt),
                        field.confidence
                    )
                }

            profile?.narrative?.forEachIndexed { index, text ->
                add("narrative/$index", "user_input", "口述访谈原话", text)
            }
            profile?.chatSummary?.takeIf { it.isNotEmpty() }?.let {
                add("conversation_summary", "derived_summary", "较早对话的模型摘要（待核实）", it, confidence = 0.5)
            }
            // Messages at or below chatSummaryUpToOrder are already covered by the summary.
            // Without a profile the bound is -1, so every message with order 0 or above passes.
            val userMessages = messages
                .filter { it.role == "user" && it.order > (profile?.chatSummaryUpToOrder ?: -1) && it.text.isNotEmpty() }
                .sortedWith(compareBy({ it.order }, { it.text }))
            // Keeps the newest 40 messages. The key combines the message order with the position,
            // so two messages sharing an order still get distinct keys.
            userMessages.takeLast(40).forEachIndexed { index, message ->
                add(
                    "chat/${message.order}_$index",
                    "user_input",
                    "用户对话原文（包含问题与假设，须辨认）",
                    message.text,
                    formatDate(message.createdAt)
                )
            }
            // For example, 55 eligible messages produce 40 chat facts plus this note, which states
            // the total of 55.
            if (userMessages.size > 40) {
                add(
                    "chat/coverage",
                    "derived_summary",
                    "对话覆盖说明",
                    "最近未摘要的用户输入共有${userMessages.size}条，本次仅提供最新40条。" +
                        "不能凭缺少较早记录断言用户没有病史或某种习惯。"
                )
            }
            CheckupHistory.latest(metrics).forEachIndexed { index, metric ->
                val explicitReference = metric.reference.takeIf { !it.isNullOrEmpty() }?.let { "参考范围：$it" }.orEmpty()
                val status = "报告状态：${metric.statusRaw}"
                val note = metric.note.orEmpty()
                // Empty reference and note parts are dropped before joining with "；". The metric's
                // reportDate is passed through unformatted.
                add("checkup/$index", "checkup", "体检报告原始指标", listOf("${metric.name}：${metric.value} ${metric.unit}", explicitReference, status, note).filter { it.isNotEmpty() }.joinToString("；"), metric.reportDate)
            }
            return HealthGuidanceContext(result)
        }
    }
}
