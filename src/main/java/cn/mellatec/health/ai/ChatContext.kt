/*
 * Assembles one text block describing the user for a chat reply: the identity, priority, task,
 * medication, log, fitness, nutrition and prevention blocks are always attempted, while checkup
 * and gene blocks depend on the question. focusTerms turns the question into lowercase keywords,
 * and build passes them with a trim level to ProfileCompiler's checkup and gene sections. Each
 * section helper returns an empty string when it has nothing to show, and build drops empty
 * strings before joining with newlines. The display name is inserted first, and the earlier-chat
 * summary goes after the plan blocks.
 */
package cn.mellatec.health.ai

import cn.mellatec.health.data.FitActivity
import cn.mellatec.health.data.FitIntensity
import cn.mellatec.health.data.FitnessPlan
import cn.mellatec.health.data.FitnessSchedule
import cn.mellatec.health.data.GeneItem
import cn.mellatec.health.data.HealthLog
import cn.mellatec.health.data.HealthProfile
import cn.mellatec.health.data.IssueItem
import cn.mellatec.health.data.Medication
import cn.mellatec.health.data.MetricItem
import cn.mellatec.health.data.NutritionPlan
import cn.mellatec.health.data.PersonalProfile
import cn.mellatec.health.data.PreventionPlan
import cn.mellatec.health.data.PreventionSchedule
import cn.mellatec.health.data.ProfileFieldItem
import cn.mellatec.health.data.RiskLevel
import cn.mellatec.health.data.TaskItem
import cn.mellatec.health.data.Workout
import cn.mellatec.health.data.scheduleSummary
import cn.mellatec.health.data.now
import cn.mellatec.health.data.toLocalDateTime

/**
 * 端侧对话上下文组装。
 *
 * 原则：
 *  1. 先用轻量结构块（身份/优先提醒/待办/药/记录/运动/营养/预防），始终给出；
 *  2. 基因 / 体检是长期档案，**只在问题相关时才展开**，无关时只给计数；
 *  3. 字数预算 [BUDGET_CHARS]，超出则逐级裁剪。
 */
object ChatContext {

    /**
     * Measured in String.length (UTF-16 units), not tokens; it is checked before the focus note is
     * appended, so the returned text can run slightly past it, and after trim level 3 the text is
     * returned even if still over.
     */
    const val BUDGET_CHARS = 16000
    const val SUMMARIZE_WHEN_OVER = 20
    const val HISTORY_KEEP = 12

    /** 组装上下文所需的输入 */
    class Input(
        val question: String,
        val personal: PersonalProfile?,
        val profile: HealthProfile?,
        val fields: List<ProfileFieldItem>,
        val metrics: List<MetricItem>,
        val genes: List<GeneItem>,
        val tasks: List<TaskItem>,
        val issues: List<IssueItem>,
        val meds: List<Medication> = emptyList(),
        val logs: List<HealthLog> = emptyList(),
        val plan: FitnessPlan? = null,
        val workouts: List<Workout> = emptyList(),
        val nutrition: NutritionPlan? = null,
        val prevention: PreventionPlan? = null,
    )

    /** 口语词 → 问题里出现该词时加入关注点的标准词（子串匹配）。 */
    private val SYNONYMS = mapOf(
        "血脂" to listOf("ldl", "hdl", "胆固醇", "甘油三酯", "载脂蛋白", "apob", "脂蛋白", "血脂"),
        "胆固醇" to listOf("ldl", "hdl", "胆固醇", "载脂蛋白"),
        "血糖" to listOf("葡萄糖", "血糖", "糖化", "hba1c", "胰岛素", "糖"),
        "糖尿病" to listOf("葡萄糖", "血糖", "糖化", "hba1c", "胰岛素", "糖尿病"),
        "肝" to listOf("alt", "ast", "ggt", "γ-gt", "谷丙", "谷草", "胆红素", "白蛋白", "脂肪肝", "肝"),
        "肾" to listOf("肌酐", "尿素", "尿酸", "egfr", "胱抑素", "尿蛋白", "肾"),
        "尿酸" to listOf("尿酸", "痛风"),
        "痛风" to listOf("尿酸", "痛风"),
        "甲状腺" to listOf("tsh", "ft3", "ft4", "t3", "t4", "甲状腺", "甲功", "结节", "tpo"),
        "血压" to listOf("血压", "收缩压", "舒张压", "高血压"),
        "心" to listOf("心电图", "心脏", "心率", "冠心", "心肌", "颈动脉", "斑块", "心血管"),
        "血" to listOf("血红蛋白", "红细胞", "白细胞", "血小板", "mcv", "贫血"),
        "贫血" to listOf("血红蛋白", "红细胞", "mcv", "铁", "叶酸", "b12", "贫血"),
        "胃" to listOf("胃泌素", "胃蛋白酶原", "幽门", "胃", "食管"),
        "肿瘤" to listOf("肿瘤标志物", "cea", "afp", "ca19", "ca125", "ca15", "psa", "cyfra", "scc", "癌", "肿瘤"),
        "癌" to listOf("肿瘤标志物", "癌", "肿瘤"),
        "酒" to listOf("aldh2", "adh1b", "酒", "肝"),
        "喝酒" to listOf("aldh2", "adh1b", "酒", "肝"),
        "咖啡" to listOf("cyp1a2", "咖啡因"),
        "药" to listOf("cyp", "slco1b1", "vkorc1", "ugt1a1", "hla", "dpyd", "tpmt", "nudt15", "g6pd", "他汀", "用药"),
        "他汀" to listOf("slco1b1", "cyp3a4", "他汀", "ldl", "肌酸激酶", "ck"),
        "阿司匹林" to listOf("cyp2c9", "阿司匹林", "抗血小板"),
        "氯吡格雷" to listOf("cyp2c19", "氯吡格雷"),
        "华法林" to listOf("vkorc1", "cyp2c9", "华法林"),
        "睡" to listOf("睡眠", "褪黑素", "clock", "per"),
        "运动" to listOf("actn3", "运动", "肌", "耐力", "爆发"),
        "体重" to listOf("bmi", "体重", "fto", "mc4r", "肥胖", "腰围"),
        "减肥" to listOf("bmi", "体重", "fto", "肥胖"),
        "维生素" to listOf("维生素", "vd", "叶酸", "mthfr", "b12"),
        "老年痴呆" to listOf("apoe", "阿尔茨海默", "痴呆", "认知"),
        "阿尔茨海默" to listOf("apoe", "阿尔茨海默", "痴呆"),
        "记忆" to listOf("apoe", "认知", "痴呆"),
        "眼" to listOf("眼", "视力", "眼底", "眼压"),
        "骨" to listOf("骨密度", "骨质", "钙", "维生素d", "vd"),
        "前列腺" to listOf("psa", "前列腺"),
        "乳腺" to listOf("乳腺", "brca"),
        "抽烟" to listOf("吸烟", "肺", "cyp2a6"),
        "吸烟" to listOf("吸烟", "肺", "cyp2a6"),
        "肺" to listOf("肺", "呼吸", "ct"),
    )

    /** 从问题里抽"用户关注的点"（指标名 + 基因名/领域 + 隐含健康领域），供 [matches] 判定。 */
    fun focusTerms(q: String, metrics: List<MetricItem>, genes: List<GeneItem>): Set<String> {
        // Lowercasing makes Latin gene and metric names such as LDL or APOE match in any case;
        // Chinese text is unchanged by it.
        val s = q.lowercase()
        val out = mutableSetOf<String>()
        // 隐含健康领域：口语词 → 其关联的标准检查词
        for ((trigger, terms) in SYNONYMS) {
            // Triggers are substring tests, so overlapping triggers all fire: for "我血脂高吗" both
            // "血脂" and "血" match, adding the lipid terms and the blood-count terms together.
            if (s.contains(trigger)) out.addAll(terms)
        }
        for (m in metrics) {
            val mn = m.name.lowercase()
            // The two-character minimum keeps single-character metric names from matching nearly
            // every question.
            if (mn.length >= 2 && s.contains(mn)) out.add(mn)
        }
        for (g in genes) {
            val gene = g.gene.lowercase()
            // Gene symbols need at least three characters, so very short symbols never become
            // focus terms on their own.
            if (gene.length >= 3 && s.contains(gene)) out.add(gene)
            val dom = g.domain.lowercase()
            if (dom.length >= 2 && s.contains(dom)) out.add(dom)
        }
        // Being a set, terms produced by several triggers or by both a synonym and a metric name
        // appear once.
        return out
    }

    /** 文本是否包含本轮问题的任一关注点（相关才展开明细）。 */
    fun matches(text: String, focus: Set<String>): Boolean {
        if (focus.isEmpty()) return false
        // Focus terms are already lowercase, so lowercasing the text makes this a case-insensitive
        // substring test; an empty focus set always yields false.
        val s = text.lowercase()
        return focus.any { s.contains(it) }
    }

    fun build(input: Input): String {
        val focus = focusTerms(input.question, input.metrics, input.genes)

        val sections = mutableListOf<String>()

        // ① 身份 / 画像：有 profileMdCache 时走缓存，否则现场编译
        val cache = input.profile?.profileMdCache.orEmpty()
        // A non-empty profileMdCache replaces the ProfileCompiler.compile output; only without a
        // cache is the identity block built from profile, fields and personal data.
        val identity = if (cache.isEmpty()) {
            ProfileCompiler.compile(input.profile, input.fields, input.personal)
        } else {
            // 问卷已完成时，把个人档案的 markdown 叠在缓存前面
            val personalNotes = input.personal
                ?.takeIf { it.questionnaireDone }
                ?.markdown().orEmpty()
            // Filtering empties avoids a stray leading newline when the questionnaire is not done
            // or has no markdown.
            listOf(personalNotes, cache).filter { it.isNotEmpty() }.joinToString("\n")
        }
        sections += identity
        sections += ProfileCompiler.prioritySection(input.issues)
        sections += ProfileCompiler.taskSection(input.tasks)
        // ② 当前在吃的药
        sections += medicationSection(input.meds)
        // ②b 最近 7 天用户自己的记录（首页『记一下』）
        sections += logSection(input.logs)
        // ③ 运动 / 营养 / 预防（小而关键，始终给）
        sections += fitnessSection(input.plan, input.workouts)
        sections += nutritionSection(input.nutrition)
        sections += preventionSection(input.prevention, input.metrics)
        // 称呼放在最前：让模型知道怎么称呼用户；基因报告上的受检人姓名不一定是用户本人
        input.personal?.displayName?.trim()?.takeIf { it.isNotEmpty() }?.let {
            // Inserted at index 0 after all other blocks are added, so the name line is always the
            // first section.
            sections.add(0, "用户的名字：$it（称呼用户时用这个名字；基因报告上的受检人姓名不一定是用户本人）")
        }
        // 更早对话的摘要
        input.profile?.chatSummary?.takeIf { it.isNotEmpty() }?.let {
            sections += "\n## 更早对话的摘要（你们之前聊过的，别装作不知道）\n$it"
        }

        // ④ 渐进裁剪：体检/基因 主题相关才展开，超预算时逐级收紧（trimLevel 0→3）
        var trimLevel = 0
        var joined: String
        // Runs at least once at level 0 and at most four times (levels 0 to 3); for example, if
        // level 0 joins to 18000 characters and level 1 to 15000, the level-1 text is kept and
        // trimLevel ends at 2.
        do {
            val checkup = ProfileCompiler.checkupSection(input.metrics, focus, trimLevel)
            val geneSec = ProfileCompiler.geneSection(input.genes, focus, trimLevel)
            joined = (sections + listOf(checkup, geneSec)).filter { it.isNotEmpty() }.joinToString("\n")
            trimLevel++
        } while (joined.length > BUDGET_CHARS && trimLevel <= 3)

        if (focus.isNotEmpty()) {
            // Appended after the budget loop and lists at most eight focus terms in sorted order.
            joined += "\n\n（本轮问题相关：${focus.sorted().take(8).joinToString("、")}——相关指标/基因已完整列出，其余只给了计数）"
        }
        return joined
    }

    // —— 各结构块 ——

    fun medicationSection(meds: List<Medication>): String {
        // Archived medications are left out; if nothing remains the whole block is omitted.
        val active = meds.filter { !it.archived }
        if (active.isEmpty()) return ""
        // Strength and purpose are added only when non-empty, giving lines like "-
        // name（strength）：schedule；用途：purpose".
        val lines = active.joinToString("\n") { m ->
            "- ${m.name}${if (m.strength.isEmpty()) "" else "（${m.strength}）"}：${m.scheduleSummary}${if (m.purpose.isEmpty()) "" else "；用途：${m.purpose}"}"
        }
        return "\n## 正在服用的药（个人药箱，用户自己设置的规则）\n$lines"
    }

    /** 最近 7 天的个人记录（首页『记一下』）——让 AI 看见用户自己记的内容。 */
    fun logSection(logs: List<HealthLog>, now: Long = now()): String {
        // Seven days in milliseconds is 604,800,000; logs with createdAt at or after now minus
        // this are kept.
        val sevenDays = 7L * 24 * 60 * 60 * 1000
        // Sorting newest first before take(40) means a dense week keeps its latest 40 entries and
        // drops the oldest.
        val recent = logs.filter { it.createdAt >= now - sevenDays }
            .sortedByDescending { it.createdAt }
            .take(40)  // 兜底：记录密集时也别撑爆上下文预算
        if (recent.isEmpty()) return ""
        // Month and day without leading zeros plus 24-hour time, for example 3/7 08:05.
        val fmt = java.time.format.DateTimeFormatter.ofPattern("M/d HH:mm")
        // The flag is shown in parentheses unless it is exactly "normal", and the value follows a
        // colon only when non-empty.
        val lines = recent.joinToString("\n") { l ->
            "- ${l.createdAt.toLocalDateTime().format(fmt)} ${l.title}" +
                (if (l.valueText.isEmpty()) "" else "：${l.valueText}") +
                (if (l.flag == "normal") "" else "（${l.flag}）")
        }
        return "\n## 最近 7 天用户自己的记录（首页「记一下」）\n$lines"
    }

    fun preventionSection(plan: PreventionPlan?, metrics: List<MetricItem>): String {
        // A null plan gives no section; an empty risk or screening list still produces the header
        // with nothing after its colon.
        if (plan == null) return ""
        val risks = plan.risks.joinToString("、") { "${it.name}（${RiskLevel.label(it.level)}）" }
        // Each screening's status text is computed against the current metrics, so it can change
        // as checkup results are added.
        val screenings = plan.screenings.joinToString("；") { sc ->
            val st = PreventionSchedule.status(sc, metrics)
            "${sc.name}：${st.text}"
        }
        return "\n## 疾病预防\n- 重点风险：$risks\n- 筛查：$screenings"
    }

    fun nutritionSection(plan: NutritionPlan?): String {
        if (plan == null) return ""
        val eatMore = plan.eatMore.joinToString("、") { it.name }
        // Foods marked avoid get a "try to avoid" suffix so the model can tell them from foods
        // merely to reduce.
        val eatLess = plan.eatLess.joinToString("、") { fi ->
            fi.name + if (fi.avoid) "（尽量避开）" else ""
        }
        val nutrients = plan.nutrients.joinToString("、") { it.name }
        return "\n## 饮食清单（营养指导）\n- 多吃：$eatMore\n- 少吃：$eatLess\n- 重点营养素：$nutrients"
    }

    fun fitnessSection(plan: FitnessPlan?, workouts: List<Workout>): String {
        if (plan == null) return ""
        // Weekly progress is derived from the plan and logged workouts, feeding the minutes and
        // strength counts in the last line.
        val p = FitnessSchedule.progress(plan, workouts)
        // Weekdays are 1-based, hence it - 1 when indexing weekdayNames; the weekday suffix is
        // added only for daily plans, where sessions are tied to specific days.
        val sessions = plan.sessions.joinToString("；") { s ->
            s.activity + " " + s.minutes + " 分钟（" + FitIntensity.of(s.intensity).label + "）" +
                if (plan.isDaily) " 周" + s.weekdays.joinToString("") { FitActivity.weekdayNames[it - 1] } else ""
        }
        // The header states whether the plan runs per day or accumulates per week, matching the
        // weekday suffix rule above.
        return "\n## 运动计划（${if (plan.isDaily) "按天执行" else "按周累计"}）\n- $sessions\n- 本周进度：${p.minutes}/${p.minutesTarget} 分钟，力量 ${p.strength}/${p.strengthTarget} 次"
    }
}
