/*
 * Builds a Chinese plain-text health summary and turns a prevention-plan request into a structured
 * plan. context collects profile, active medications, up to three checkup reports, gene risks,
 * recent self-measurements and workout minutes into newline-joined lines. generate posts a context
 * string and the request to the prevention-plan endpoint with a 120-second timeout, then maps the
 * JSON reply into risks, screenings and guide text. The two methods share no state.
 */
package cn.mellatec.health.ai

import cn.mellatec.health.data.HealthLog
import cn.mellatec.health.data.Medication
import cn.mellatec.health.data.MetricItem
import cn.mellatec.health.data.MetricTarget
import cn.mellatec.health.data.PersonalProfile
import cn.mellatec.health.data.PreventionPlan
import cn.mellatec.health.data.RiskItem
import cn.mellatec.health.data.RiskSource
import cn.mellatec.health.data.ScreeningItem
import cn.mellatec.health.data.Workout
import cn.mellatec.health.data.now
import cn.mellatec.health.ui.GeneHealthArea
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object PreventionService {
    suspend fun generate(context: String, request: String): PreventionPlan {
        val body = buildJsonObject {
            put("context", context)
            put("request", request)
        }
        // Http.post turns an array or scalar reply into an empty object, so every list below is
        // then empty.
        val root = Http.post("prevention-plan", body, timeoutSec = 120L)
        // Entries in risks, sources, metrics and screenings that are not JSON objects are skipped
        // rather than failing the whole plan. A screening with no readable interval_months gets 12
        // months.
        return PreventionPlan(
            requestText = request,
            risks = root.arr("risks").mapNotNull { it as? JsonObject }.map { r ->
                RiskItem(
                    name = r.str("name"),
                    level = r.str("level"),
                    summary = r.str("summary"),
                    sources = r.arr("sources").mapNotNull { s ->
                        val so = s as? JsonObject ?: return@mapNotNull null
                        RiskSource(so.str("kind"), so.str("label"))
                    },
                    modifiable = r.strs("modifiable"),
                    fixed = r.strs("fixed"),
                    metrics = r.arr("metrics").mapNotNull { m ->
                        val mo = m as? JsonObject ?: return@mapNotNull null
                        // The arguments are positional, so their order must match MetricTarget's
                        // parameters.
                        MetricTarget(
                            mo.str("name"), mo.strs("aliases"), mo.str("target"),
                            mo.dbl("low"), mo.dbl("high"), mo.str("unit"), mo.str("log_kind"))
                    },
                    warnings = r.strs("warnings"),
                    modules = r.strs("modules"))
            },
            screenings = root.arr("screenings").mapNotNull { it as? JsonObject }.map { c ->
                ScreeningItem(
                    name = c.str("name"),
                    intervalMonths = c.int("interval_months") ?: 12,
                    reason = c.str("reason"),
                    relatedRisk = c.str("related_risk"),
                    keywords = c.strs("keywords"))
            },
            guide = root.strs("guide"))
    }

    fun context(
        personal: PersonalProfile?, meds: List<Medication>, metrics: List<MetricItem>,
        report: GeneReportData?, logs: List<HealthLog>, workouts: List<Workout>,
    ): String {
        val lines = mutableListOf<String>()
        personal?.let {
            val bs = buildList {
                // Zero or negative age, BMI and systolic values are left out, so a blank profile
                // adds no base line. Any non-empty sex other than "F" is shown as male.
                if (it.age > 0) add("${it.age} 岁")
                if (it.sex.isNotEmpty()) add(if (it.sex == "F") "女" else "男")
                if (it.bmi > 0) add("BMI ${"%.1f".format(it.bmi)}")
                if (it.bpSys > 0) add("血压 ${it.bpSys}/${it.bpDia}")
            }
            if (bs.isNotEmpty()) lines.add("基本情况：" + bs.joinToString("，"))
            // The questionnaire markdown is added only after the questionnaire is done, and only
            // when a profile exists.
            if (it.questionnaireDone) lines.add(it.markdown())
        }
        // Archived medications are excluded, and the line is omitted when none remain.
        meds.filter { !it.archived }.let { if (it.isNotEmpty()) lines.add("正在服用：" + it.joinToString("、") { m -> m.name }) }
        // Only the first three reports in the order CheckupHistory.reports returns them are used.
        // Each report lists at most 15 metrics whose status is not "normal" and at most 10 imaging
        // or ECG exam names.
        CheckupHistory.reports(metrics).take(3).forEach { r ->
            val abnormal = r.metrics.filter { it.statusRaw != "normal" }.take(15).map { "${it.name} ${it.value}${it.unit}" }
            val exams = r.metrics.filter { it.sys.contains("影像") || it.sys.contains("心电") }.take(10).map { it.name }
            lines.add("体检 ${r.date}：异常 " + (if (abnormal.isEmpty()) "无" else abnormal.joinToString("；")) +
                (if (exams.isEmpty()) "" else "；做过：" + exams.joinToString("、")))
        }
        // Only high or mid items from the disease, cancer and genetic sections count. A null
        // report gives an empty list, and at most 10 items are printed.
        val riskGenes = report?.sections?.filter { it.key == "disease" || it.key == "cancer" || it.key == "genetic" }
            ?.flatMap { it.items }?.filter { it.level == "high" || it.level == "mid" } ?: emptyList()
        if (riskGenes.isNotEmpty()) lines.add("基因疾病风险：" + riskGenes.take(10).joinToString("；") { "${it.name} ${it.badge}" })
        report?.guidance?.sections?.firstOrNull { it.key == GeneHealthArea.prevention.id }?.let {
            lines.add("基因疾病预防指导：" + it.items.take(5).joinToString("；") { i -> i.title })
        }
        // 30 × 86,400,000 = 2,592,000,000 ms, which is beyond Int range, so the L suffix keeps the
        // product in Long.
        val month = now() - 30L * 86_400_000L
        // Only bp, glucose and weight logs from the last 30 days are kept, at most the first 10 in
        // list order.
        logs.filter { it.kind in listOf("bp", "glucose", "weight") && it.createdAt >= month }.take(10)
            .takeIf { it.isNotEmpty() }?.let { lines.add("近 30 天自测：" + it.joinToString("；") { l -> "${l.title} ${l.valueText}" }) }
        // 排除重复记录，只统计近 30 天
        val weekMin = workouts.filter { it.duplicateOf.isEmpty() && it.start >= month }.sumOf { it.minutes }
        // This uses integer division of the 30-day total. For example, 250 minutes gives 62 per
        // week. The line is always added, so the result is never empty.
        lines.add("近 4 周运动：约每周 ${weekMin / 4} 分钟")
        return lines.joinToString("\n")
    }
}
