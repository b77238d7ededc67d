/*
 * Turns stored user data (profile fields and questionnaire, checkup metrics, gene items, today's
 * tasks and priority issues) into markdown sections that are injected into the AI chat. Each
 * public method builds one section on its own, and each returns an empty string when its input
 * list is empty. The checkup and gene sections take a focus keyword set, matched through
 * ChatContext.matches, which puts items tied to the current turn first. They also take a shrink
 * level that tightens the per-list caps. Checkup history is read only through CheckupHistory's
 * latest, reports and trend.
 */
package cn.mellatec.health.ai

import cn.mellatec.health.data.GeneItem
import cn.mellatec.health.data.HealthProfile
import cn.mellatec.health.data.IssueItem
import cn.mellatec.health.data.MetricItem
import cn.mellatec.health.data.PersonalProfile
import cn.mellatec.health.data.ProfileFieldItem
import cn.mellatec.health.data.TaskItem
import kotlin.math.roundToInt

/**
 * 把「小真的持久记忆」编译成 markdown 片段，注入和 AI 的对话，让 AI「了解用户」。
 *
 *  - 关于用户：问卷画像 + 分区要点（基本 / 现患与用药 / 家族史 / 生活方式 / 目标与动机 / 可行性偏好 / 关联检测）+ 对话原话 + 了解度。
 *  - 体检：最近一次体检的异常指标 + 关键正常指标 + 多次体检的变化趋势。
 *  - 基因、今日任务、健康优先级。
 */
object ProfileCompiler {

    // 画像分区代号 → 中文名
    private val catName: Map<String, String> = mapOf(
        "A" to "基本", "B" to "现患与用药", "C" to "家族史", "D" to "生活方式",
        "E" to "目标与动机", "F" to "可行性偏好", "G" to "关联检测", "H" to "叙事"
    )

    // 关键指标关键词（指标名小写后包含任一即算）
    val NOTABLE = listOf(
        "ldl","低密度","hdl","高密度","总胆固醇","甘油三酯","载脂蛋白","糖化","空腹血糖","尿酸","肌酐","alt","ast","tsh","血红蛋白","血压","bmi"
    )

    //  shrink 参数=瘦身档：越大各列表上限越紧。
    private const val MAX_ABNORMAL = 40          // 异常指标上限
    private const val MAX_NORMAL_NOTABLE = 12    // 关键正常指标上限
    private const val MAX_GENE_PER_CAT = 8       // 其余基因分类（体质/祖源）的默认上限

    /**
     * 关于用户：问卷 markdown（已完成问卷时）+ 已填画像字段的分区要点 + 对话原话 + 了解度。
     * 已完成问卷时跳过来源为「问卷」的字段，避免与问卷 markdown 重复。全无内容时返回空串。
     */
    fun compile(profile: HealthProfile?, fields: List<ProfileFieldItem>, personal: PersonalProfile? = null): String {
        // The header is the first element, so the size check below treats a list holding only the
        // header as having no content.
        val lines = mutableListOf("## 关于用户（每次对话都记得）")
        // This is the questionnaire markdown only when the questionnaire is done, and otherwise an
        // empty string. That empty value also switches off the source filter on the next line.
        val questionnaire = personal?.takeIf { it.questionnaireDone }?.markdown() ?: ""
        // Fields whose source is "问卷" are dropped only when questionnaire markdown is present, so
        // they are not printed twice. Unfilled fields are always dropped.
        val byCat = fields.filter { it.filled && (questionnaire.isEmpty() || it.source != "问卷") }
            .groupBy { it.category }
        // Categories are printed in this fixed order, so fields in "H" or any unlisted category
        // never appear here.
        for (cat in listOf("A", "B", "C", "D", "E", "F", "G")) {
            val list = byCat[cat]
            if (list.isNullOrEmpty()) continue
            lines.add("- ${catName[cat] ?: cat}：${list.joinToString("；") { it.value }}")
        }
        if (profile != null && profile.narrative.isNotEmpty()) {
            lines.add("- 关键原话：${profile.narrative.joinToString(" ") { "“$it”" }}")
        }
        if (profile != null) {
            // Completeness is a fraction turned into a whole percent, so 0.735 gives 74%.
            lines.add("- 小真了解度：${(profile.completeness * 100).roundToInt()}%")
        }
        val about = if (lines.size > 1) lines.joinToString("\n") else ""
        // The questionnaire comes first. If both parts are empty, the result is an empty string.
        return listOf(questionnaire, about).filter { it.isNotEmpty() }.joinToString("\n")
    }

    /**
     * 最近一次体检 + 变化趋势。返回空串表示还没导入体检。
     * 问健康问题时 AI 以此为准；关键正常值随本轮相关自动带上；异常按上限给出。
     */
    fun checkupSection(all: List<MetricItem>, focus: Set<String> = emptySet(), shrink: Int = 0): String {
        val latest = CheckupHistory.latest(all)
        if (latest.isEmpty()) return ""
        // Caps by shrink level: 0 gives 40 abnormal and 12 notable normal, 1 gives 40 and 6, 2
        // gives 40 and 0, and 3 or more gives 20 and 0.
        val maxAbnormal = if (shrink >= 3) 20 else MAX_ABNORMAL
        val maxNormal = if (shrink >= 2) 0 else (if (shrink >= 1) 6 else MAX_NORMAL_NOTABLE)
        // The date is taken from the first latest metric, on the assumption that all of them share
        // one report date.
        val date = latest.firstOrNull()?.reportDate.orEmpty()
        // Any status other than exactly "normal" counts as abnormal, including "watch" and
        // "borderline".
        val abnormal = latest.filter { it.statusRaw != "normal" }
        val normal = latest.filter { it.statusRaw == "normal" }
        val sb = StringBuilder().appendLine()
        sb.appendLine("## 最近一次体检" + (if (date.isEmpty()) "" else "（$date）") + " · 共 ${latest.size} 项，${abnormal.size} 项异常")

        // 异常指标：本轮相关优先（与话题強挂钩，LLM 必顾），再按量窗口
        if (abnormal.isNotEmpty()) {
            sb.appendLine("### 异常指标（回答健康问题时以这些为准，别泛泛而谈）")
            val foc = abnormal.filter { ChatContext.matches(it.name + it.sys, focus) }
            val rest = abnormal.filterNot { it in foc }
            // Focus matches are printed in full even when they exceed the cap.
            foc.forEach { sb.appendLine("- ${row(it)}") }
            // Only the slots the focus items leave over go to the others. With 45 abnormal, 5
            // focused and a cap of 40, 35 more are listed and 5 are counted as unlisted.
            val remaining = maxOf(0, maxAbnormal - foc.size)
            val extra = rest.take(remaining)
            extra.forEach { sb.appendLine("- ${row(it)}") }
            val more = abnormal.size - foc.size - extra.size
            if (more > 0) sb.appendLine("- …另有 $more 项异常未列出（可让用户具体问）")
        }

        // 关键正常指标：本轮相关 + 量窗口
        val normalFocus = normal.filter { ChatContext.matches(it.name + it.sys, focus) }
        // Notable normals exclude the focused ones, so the two lists never overlap and the count
        // below stays exact.
        val normalNotable = normal.filterNot { it in normalFocus }.filter { m -> NOTABLE.any { m.name.lowercase().contains(it) } }
        if (normalFocus.isNotEmpty()) {
            sb.appendLine("### 与本轮问题相关的正常指标（完整）")
            // Focused normal metrics reuse the abnormal cap of 40 at every shrink level.
            normalFocus.take(MAX_ABNORMAL).forEach { sb.appendLine("- ${row(it)}") }
        }
        if (maxNormal > 0 && normalNotable.isNotEmpty()) {
            sb.appendLine("### 关键正常指标（已达标，可用于安抚与对比）")
            normalNotable.take(maxNormal).forEach { sb.appendLine("- ${row(it)}") }
        }
        val shownNormal = normalFocus.take(MAX_ABNORMAL) + normalNotable.take(maxNormal)
        val otherNormal = normal.size - shownNormal.size
        if (otherNormal > 0) {
            // The unshown normal metrics are counted per system, with a blank system grouped as
            // "其他". The largest groups are listed first: 14 groups, or 8 at shrink 2 and above.
            val byGroup = normal.filterNot { it in shownNormal }.groupBy { it.sys.ifEmpty { "其他" } }
                .entries.sortedByDescending { it.value.size }.take(if (shrink >= 2) 8 else 14).joinToString("、") { "${it.key}${it.value.size}" }
            sb.appendLine("- 其余 $otherNormal 项均在参考范围内（$byGroup）。")
        }

        val trendLines = trendLines(all)
        if (trendLines.isNotEmpty()) {
            sb.appendLine("### 变化趋势（对比上一次体检）")
            trendLines.forEach { sb.appendLine("- $it") }
        }
        // The leading blank line is kept and only the final newline is dropped, so sections can be
        // joined directly.
        return sb.toString().removeSuffix("\n")
    }

    /**
     * A metric with name LDL, value 3.9, unit mmol/L, reference <3.4 and status high renders as
     * "LDL 3.9mmol/L（参考 <3.4）[偏高]". There is no space between the value and the unit.
     */
    private fun row(m: MetricItem): String {
        var s = m.name
        if (m.value.isNotEmpty()) s += " ${m.value}"
        if (m.unit.isNotEmpty()) s += m.unit
        if (m.reference.isNotEmpty()) s += "（参考 ${m.reference}）"
        s += " [${statusZh(m.statusRaw)}]"
        if (m.note?.isNotEmpty() == true) s += " — ${m.note}"
        return s
    }

    /**
     * "normal" and any unrecognised status both fall through to 正常.
     */
    private fun statusZh(status: String): String = when (status) {
        "watch" -> "需关注"; "borderline" -> "临界"; "high" -> "偏高"; "low" -> "偏低"; else -> "正常"
    }

    private fun trendLines(all: List<MetricItem>): List<String> {
        // Trends need at least two reports. With only one checkup, the section gets no trend
        // block.
        if (CheckupHistory.reports(all).size < 2) return emptyList()
        val out = mutableListOf<String>()
        // 只对「异常/关键指标」报趋势，避免和几十个正常指标刷屏
        for (m in CheckupHistory.latest(all)) {
            // At most 8 trend lines are produced, in the order of the latest report.
            if (out.size >= 8) break
            // Abnormal metrics are always checked. A normal metric is checked only when its name
            // contains a NOTABLE keyword.
            if (!NOTABLE.any { m.name.lowercase().contains(it) } && m.statusRaw == "normal") continue
            val series = CheckupHistory.trend(all, m.name)
            if (series.size < 2) continue
            val last = series.last().value; val prev = series[series.size - 2].value
            // Changes no larger than 1e-4 are treated as unchanged and skipped.
            if (Math.abs(last - prev) <= 1e-4) continue
            // The text uses each point's display string, while the arrow comes from comparing the
            // numeric values.
            out.add("${m.name}：${series[series.size - 2].display} → ${series.last().display} ${if (last > prev) "↑" else "↓"}")
        }
        return out
    }

    /**
     * 基因图谱：按分类分层，并结合本轮相关度挑选重点（数量有上限，余下给「剩余计数」）。
     * genes 为空时返回空串。
     * @param focus 本轮话题关键词（空=无重点）；命中者优先展开，其余按扫描顺序截断。
     * @param shrink 瘦身档（0 完整 … 3 极简），逐档加严各分类上限。
     */
    fun geneSection(genes: List<GeneItem>, focus: Set<String> = emptySet(), shrink: Int = 0): String {
        if (genes.isEmpty()) return ""
        // 按档位动态收窄上限：PGx 最要紧优先占位，trait/ancestry 优先缩减
        val maxPer = if (shrink >= 3) 3 else (if (shrink >= 1) 5 else MAX_GENE_PER_CAT)
        val maxPgx = if (shrink >= 2) 10 else 30   // PGx 最要紧，先给足
        val maxDis = if (shrink >= 2) 6 else 20
        val order = listOf("pgx" to "用药安全 PGx（涉及用药时必须主动提醒）", "disease" to "疾病易感",
            "trait" to "体质与营养代谢", "ancestry" to "祖源")
        val sb = StringBuilder().appendLine()
        sb.appendLine("## 基因（先天倾向 · 相关时自然结合，别生硬罗列）")
        for ((cat, label) in order) {
            val list = genes.filter { it.category == cat }
            if (list.isEmpty()) continue
            sb.appendLine("### $label")
            // Matching runs on gene, domain and detail joined into one string.
            val foc = list.filter { ChatContext.matches(it.gene + it.domain + it.detail, focus) }
            val rest = list.filter { it !in foc && it.tone != "sage" }   // 普通项优先
            val sage = list.filter { it !in foc && it.tone == "sage" }   // 有利项最后凑数
            val max = when (cat) { "pgx" -> maxPgx; "disease" -> maxDis; else -> maxPer }
            // Up to 40 focused genes are shown whatever the cap. Ordinary genes fill what is left
            // of the cap, and "sage" genes fill any remaining room.
            val shown = (foc.take(40) + rest.take(maxOf(0, max - foc.size)))
                .let { if (cat == "trait" && shrink != 0) it else it + sage.take(maxOf(0, max - it.size)) }
            shown.forEach { sb.appendLine("- ${it.gene}（${it.domain}）${if (it.detail.isEmpty()) "" else "：${it.detail}"}") }
            val more = list.size - shown.size
            if (more > 0) {
                // 未列项按 domain 归类计数，告诉 LLM「问到就再展开」
                val byDomain = list.filterNot { it in shown }.groupBy { it.domain }
                // Unshown genes are summarised by their ten largest domains, with "×n" added only
                // when a domain has more than one gene.
                val moreDomains = byDomain.entries.sortedByDescending { it.value.size }.take(10).joinToString("、") { e -> "${e.key}${if (e.value.size > 1) "×${e.value.size}" else ""}" }
                sb.appendLine("- …另有 $more 条未列（$moreDomains），用户问到具体项再展开")
            }
        }
        // 其他未分类
        val other = genes.filter { it.category !in listOf("pgx", "disease", "trait", "ancestry") }
        if (other.isNotEmpty()) {
            sb.appendLine("### 其他")
            other.take(8).forEach { sb.appendLine("- ${it.gene}（${it.domain}）${if (it.detail.isEmpty()) "" else "：${it.detail}"}") }
        }
        return sb.toString().removeSuffix("\n")
    }

    /**
     * 今日任务执行状态——让小真准确点评「今天按计划做了没有」，而不是把清单当待办复述。
     */
    fun taskSection(tasks: List<TaskItem>): String {
        if (tasks.isEmpty()) return ""
        // Recurring tasks are reported as done or not done. For dated tasks, only unfinished ones
        // are listed.
        val recurring = tasks.filter { it.recurring }
        val dated = tasks.filter { !it.recurring }
        val sb = StringBuilder().appendLine()
        sb.appendLine("## 今日任务执行（可据此追问原因、给予肯定，别重复布置已完成的）")
        if (recurring.isNotEmpty()) {
            val done = recurring.filter { it.done }; val todo = recurring.filter { !it.done }
            if (done.isNotEmpty()) sb.appendLine("- 今天已完成：${done.joinToString("、") { it.title }}")
            if (todo.isNotEmpty()) sb.appendLine("- 今天还没做：${todo.joinToString("、") { it.title }}")
        }
        val pending = dated.filter { !it.done }
        if (pending.isNotEmpty()) sb.appendLine("- 待办检查/复测：${pending.joinToString("、") { if (it.time.isEmpty()) it.title else "${it.title}（${it.time}）" }}")
        // 开头空行与标题已占两个换行，多于两个才说明有任务行
        return if (sb.toString().count { it == '\n' } > 2) sb.toString().removeSuffix("\n") else ""
    }

    /** 健康优先级——对话中给建议应与此一致，避免给出与计划冲突的结论 */
    fun prioritySection(issues: List<IssueItem>): String {
        if (issues.isEmpty()) return ""
        val labels = mapOf(
            "highest" to "🔴 最高优先（基因高危+体检异常）",
            "lifestyle" to "🟠 生活方式可改善",
            "prevent" to "🔵 重点预防",
            "maintain" to "🟢 保持"
        )
        val sb = StringBuilder().appendLine()
        sb.appendLine("## 已生成的健康优先级（对话建议应与此一致，别给冲突建议）")
        // Issues are listed in this fixed order. Any other priorityRaw value is left out, and if
        // none match, only the header is returned.
        for (p in listOf("highest", "lifestyle", "prevent", "maintain")) {
            val rows = issues.filter { it.priorityRaw == p }
            if (rows.isEmpty()) continue
            sb.appendLine("- ${labels[p] ?: p}：${rows.joinToString("、") { it.title }}")
        }
        return sb.toString().removeSuffix("\n")
    }

}
