/*
 * Builds nutrition advice in two steps. context() condenses the profile, active medications,
 * latest abnormal checkup metrics and gene nutrition results into newline-joined Chinese text.
 * generate() posts that text with the user's request to the nutrition-plan endpoint and maps the
 * JSON reply into a NutritionPlan. Array entries that are not JSON objects are skipped rather than
 * failing the parse.
 */
package cn.mellatec.health.ai

import cn.mellatec.health.data.FoodItem
import cn.mellatec.health.data.Medication
import cn.mellatec.health.data.MetricItem
import cn.mellatec.health.data.NutrientItem
import cn.mellatec.health.data.NutritionPlan
import cn.mellatec.health.data.PersonalProfile
import cn.mellatec.health.ui.GeneHealthArea

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** AI 营养建议 */
object NutritionService {

    /** 让 AI 制定营养方案，context 是个人情况摘要。 */
    suspend fun generate(context: String, request: String): NutritionPlan {
        val body = buildJsonObject {
            put("context", context)
            put("request", request)
        }

        // Errors from Http.post pass through as they are; no error mapping happens here.
        val json = Http.post("nutrition-plan", body, 120L)
        return NutritionPlan(
            requestText = request,
            eatMore = parseFoods(json, "eat_more", false),
            eatLess = parseFoods(json, "eat_less", true),
            nutrients = json.arr("nutrients")
                .mapNotNull { it as? JsonObject }
                .map { o ->
                    NutrientItem(
                        name = o.str("name"),
                        reason = o.str("reason"),
                        foods = o.strs("foods"),
                        supplementNote = o.str("supplement_note")
                    )
                },
            guide = json.strs("guide")
        )
    }

    /**
     * Turns one JSON array of food objects into FoodItems; an empty emoji becomes a plate emoji,
     * and avoid is true only for the eat-less list when the item itself also sets avoid to true.
     */
    private fun parseFoods(json: JsonObject, key: String, avoid: Boolean): List<FoodItem> {
        val arr = json.arr(key)
        return arr.mapNotNull { it as? JsonObject }.map { o ->
            FoodItem(
                name = o.str("name"),
                emoji = o.str("emoji").ifEmpty { "🍽️" },
                reason = o.str("reason"),
                aliases = o.strs("aliases"),
                avoid = avoid && (o.bool("avoid") == true)
            )
        }
    }

    /** 喂给 AI 的个人情况：基本情况、问卷、在用药品、体检异常与基因营养结果 */
    fun context(personal: PersonalProfile?, meds: List<Medication>, metrics: List<MetricItem>, report: GeneReportData?): String {
        val lines = mutableListOf<String>()
        personal?.let { p ->
            val basics = mutableListOf<String>()
            if (p.age > 0) basics.add("${p.age} 岁")
            // Any non-empty sex value other than F is rendered as male.
            if (p.sex.isNotEmpty()) basics.add(if (p.sex == "F") "女" else "男")
            // A BMI of 23.456 is written as BMI 23.5.
            if (p.bmi > 0) basics.add(String.format("BMI %.1f", p.bmi))
            if (basics.isNotEmpty()) lines.add("基本情况：${basics.joinToString("，")}")
            if (p.questionnaireDone) lines.add(p.markdown())
        }
        val active = meds.filter { !it.archived }
        if (active.isNotEmpty()) lines.add("正在服用（药品与补充剂）：${active.joinToString("、") { it.name }}")
        // Only the latest metrics are considered, and any status other than normal counts.
        // Statuses besides high and low are labelled as needing attention, and at most 12 entries
        // are listed.
        val abnormal = CheckupHistory.latest(metrics).filter { it.statusRaw != "normal" }
        if (abnormal.isNotEmpty()) lines.add("体检异常：${abnormal.take(12).joinToString("；") { "${it.name} ${it.value}${it.unit}（${if (it.statusRaw == "high") "偏高" else if (it.statusRaw == "low") "偏低" else "需关注"}）" }}")
        // Gene guidance for the nutrition area is preferred; only when it is absent does the text
        // fall back to raw nutrition results at high or mid level, up to 8.
        val gene = report?.guidance?.sections?.firstOrNull { it.key == GeneHealthArea.nutrition.id }
        if (gene != null) {
            lines.add("基因营养指导：${gene.items.take(6).joinToString("；") { "${it.title}（${it.why}）" }}")
        } else {
            val nut = report?.sections?.firstOrNull { it.key == "nutrition" }?.items?.filter { it.level == "high" || it.level == "mid" }
            if (!nut.isNullOrEmpty()) lines.add("基因营养相关结果：${nut.take(8).joinToString("；") { "${it.name} ${it.badge}" }}")
        }
        return lines.joinToString("\n")
    }
}
