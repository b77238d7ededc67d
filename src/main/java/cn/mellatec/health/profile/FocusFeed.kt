/*
 * Turns an archive's medication-gene matches, yesterday's missed doses, abnormal latest checkup
 * metrics and gene insights into one short ranked list of focus items. build collects every
 * source's items, drops gene items that repeat a medication hint, sorts them, then fills the
 * output under per-source caps until limit is reached. The medication hints are computed once and
 * used both for the medication items and for that dedup set. Medication items are fixed at level
 * 2, missed doses and checkups at level 1, and gene items take their rank or a high/mid/other
 * mapping to 2/1/0.
 */
package cn.mellatec.health.profile

import cn.mellatec.health.ai.CheckupHistory
import cn.mellatec.health.ai.GeneReportData
import cn.mellatec.health.ai.MedGeneHint
import cn.mellatec.health.ai.MedGeneMatcher
import cn.mellatec.health.data.MedDoseLog
import cn.mellatec.health.data.MedSchedule
import cn.mellatec.health.data.Medication
import cn.mellatec.health.data.MetricItem
import cn.mellatec.health.data.doseText
import cn.mellatec.health.data.hm
import cn.mellatec.health.data.millis
import cn.mellatec.health.ui.GeneHealthArea

import java.time.LocalDateTime

/**
 * 今日要点 · 规则引擎 ——
 * 把档案里的基因 / 药物 / 体检异常变成按优先级排好的条目，最多给 [limit] 条。
 * 只负责排序与去重，不做诊断判断；药物 × 基因的匹配复用 [MedGeneMatcher]。
 */
object FocusFeed {

    /** 单次给用户看的上限 */
    const val limit = 3

    // 配额：同一来源不要占满，保证多样性
    private val caps = mapOf(
        FocusItem.Source.medGene to 1,
        FocusItem.Source.missedDose to 1,
        FocusItem.Source.checkup to 2,
        FocusItem.Source.gene to 2,
    )

    /** 组装今日要点：药物×基因 / 漏服 / 体检异常 / 基因见解 汇总，按严重度、来源、原顺序排序，再套配额 */
    fun build(
        highlights: List<HealthArchiveHighlight>,
        report: GeneReportData?,
        meds: List<Medication>,
        logs: List<MedDoseLog>,
        metrics: List<MetricItem>,
        now: LocalDateTime = LocalDateTime.now(),
    ): List<FocusItem> {
        // Gene items whose title matches the hint of a medication item are dropped below, so one
        // result is not shown twice.
        val shownHints = medGeneHints(meds, report)
        // One level-2 item per matched medication.
        val med = medGene(shownHints)
        // The hints that medGene turns into items, so a gene item goes only where a medication
        // item stands for it.
        val medHintTitles = shownHints.map { it.second.title }.toSet()

        // All candidates in source order: medication, missed doses, checkup, then gene; this order
        // is what the index tie-breaker below falls back to.
        val raw = med +
                missedDoses(meds, logs, now) +
                checkup(metrics) +
                gene(highlights, report).filterNot { it.title in medHintTitles }

        // Higher level first, then lower Source ordinal, then earlier position in raw; for example
        // two level-1 items from different sources are ordered only by their enum position.
        val listOrdered = raw.withIndex()
            .sortedWith(compareBy({ -it.value.level }, { it.value.source.ordinal }, { it.index }))
            .map { it.value }

        val out = ArrayList<FocusItem>()
        // Counts how many items each source has already placed in out.
        val perSrc = LinkedHashMap<FocusItem.Source, Int>()
        for (item in listOrdered) {
            val c = perSrc[item.source] ?: 0
            // A source absent from caps is capped at 1. Example: three level-2 gene items and one
            // level-1 checkup item give two gene items, skip the third, then add the checkup.
            if (c >= (caps[item.source] ?: 1)) continue
            out.add(item)
            perSrc[item.source] = c + 1
            // Stops at limit; with fewer eligible items the result is shorter, and empty when
            // there are no candidates.
            if (out.size == limit) break
        }
        return out
    }

    /** 当前在用药物 × 基因报告的匹配（中/高命中都算） */
    fun medGeneHints(meds: List<Medication>, report: GeneReportData?): List<Pair<Medication, MedGeneHint>> =
        meds.filter { !it.archived }.mapNotNull { m ->
            val hint = MedGeneMatcher.hint(m, report) ?: return@mapNotNull null
            // Any other hint level, such as low, yields no item; archived medications were already
            // filtered out.
            if (hint.level != "high" && hint.level != "mid") return@mapNotNull null
            m to hint
        }

    /**
     * Empty advice is dropped from actions, leaving only the doctor reminder.
     */
    fun medGene(hints: List<Pair<Medication, MedGeneHint>>): List<FocusItem> =
        hints.map { (m, hint) ->
            FocusItem(
                id = "med/${m.uid}",
                source = FocusItem.Source.medGene,
                level = 2,
                title = "${m.name}与你的基因结果有关",
                detail = hint.detail,
                tag = GeneHealthArea.medication.title,
                why = "你正在服用${m.name}，基因报告中「${hint.title}」的结果可能影响这类药的效果或剂量。",
                actions = listOf(hint.advice, "下次就诊或开药时，把这条基因结果告诉医生")
                    .filter { it.isNotEmpty() },
                note = "不要自行停药或改剂量。",
                evidence = "基因报告 · 个人药箱",
            )
        }

    /** 昨天计划但没打卡的药，最多点名两个（排除添加药物之前的时段） */
    fun missedDoses(meds: List<Medication>, logs: List<MedDoseLog>, now: LocalDateTime): List<FocusItem> {
        // Only the calendar day before now's date is checked, whatever the time of day now is.
        val yesterday = now.toLocalDate().minusDays(1)
        // The same day key looks up the logs and makes the item id, so a new day gives a new id.
        val key = MedSchedule.dayKey(yesterday)
        // A slot counts as missed when its time parses, it has no log for that day, and its moment
        // yesterday is later than the medication's createdAt. Example: a medication created
        // yesterday at 12:00 misses its 20:00 slot but not its 08:00 slot.
        val missed = MedSchedule.slots(meds, yesterday).filter { slot ->
            val (h, m) = hm(slot.time) ?: return@filter false
            MedSchedule.log(slot, logs, key) == null &&
                yesterday.atTime(h, m).millis() > slot.med.createdAt
        }
        // No misses, no item.
        if (missed.isEmpty()) return emptyList()
        // Each entry reads as time, medication name, then dose text.
        val names = missed.map { "${it.time} ${it.med.name} ${it.med.doseText}" }
        // All misses fold into one item whose id changes per day. The detail names two of them,
        // and the reasoning lists them all.
        return listOf(FocusItem(
            id = "missed/$key",
            source = FocusItem.Source.missedDose,
            level = 1,
            title = "昨天有 ${missed.size} 次药没有打卡",
            detail = names.take(2).joinToString("、"),
            tag = GeneHealthArea.medication.title,
            why = names.joinToString("\n"),
            actions = listOf("如果其实吃了，只是忘了打卡，可以忽略这条", "可以在通知上直接点「已服」，更省事"),
            note = "漏服后不要自行加倍补服，按说明书或咨询医生、药师。",
            evidence = "个人药箱打卡记录",
        ))
    }

    /** 最新体检里的异常指标（偏高/偏低/需关注） */
    fun checkup(metrics: List<MetricItem>): List<FocusItem> =
        CheckupHistory.latest(metrics).filter { it.statusRaw in listOf("high", "low", "watch") }.map { m ->
            FocusItem(
                id = "checkup/${m.reportID}/${m.name}",
                source = FocusItem.Source.checkup,
                level = 1,
                title = m.name + when (m.statusRaw) {
                    "high" -> "偏高"; "low" -> "偏低"; else -> "需关注"
                },
                detail = listOfNotNull(
                    m.value + m.unit,
                    m.reference.takeIf { it.isNotEmpty() }?.let { "参考 $it" },
                ).filter { it.isNotEmpty() }.joinToString(" · "),
                tag = "体检",
                why = m.note ?: "",
                note = "体检结果需结合复查和医生意见判断。",
                evidence = if (m.reportDate.isNotEmpty()) "${m.reportDate} 体检" else "体检报告",
            )
        }

    /**
     * Medication-area gene items get their own tag instead of the area title.
     */
    private fun geneTag(area: GeneHealthArea): String =
        if (area == GeneHealthArea.medication) "用药基因" else area.title

    /** 优先用档案里的结构化看点；没有时才用基因报告兜底。 */
    fun gene(highlights: List<HealthArchiveHighlight>, report: GeneReportData?): List<FocusItem> {
        // When any archive highlight exists, the report is ignored and each highlight's rank is
        // used as the level directly.
        if (highlights.isNotEmpty()) {
            return highlights.map { h ->
                FocusItem(
                    id = "gene/${h.id}",
                    source = FocusItem.Source.gene,
                    level = h.rank,
                    title = h.item.title,
                    detail = h.item.why,
                    tag = geneTag(h.area),
                    why = h.item.why,
                    actions = h.item.actions,
                    note = h.item.caution,
                    evidence = h.evidenceLabel,
                )
            }
        }
        // A null report gives no items at all.
        val allItems = report?.sections?.flatMap { it.items }.orEmpty()
        return (report?.highlights ?: emptyList()).map { g ->
            // 高光与条目同源：优先按 id 精确找回，否则按名称 + 档次，再退到只按名称。
            val item = allItems.firstOrNull { it.id == g.id }
                ?: allItems.firstOrNull { it.name == g.name && it.badge == g.badge }
                ?: allItems.firstOrNull { it.name == g.name }
            // Empty parts are dropped. With no matching item, the reasoning is empty.
            val bullets = listOfNotNull(item?.sub, item?.detail?.scienceMeaning)
                .filter { it.isNotEmpty() }.joinToString("\n")
            // With no evidence text the label falls back to the generic report label; otherwise
            // "证据" is appended to it.
            val source = item?.detail?.evidence.orEmpty()
            // Level maps high to 2, mid to 1 and anything else to 0; the section key picks the tag
            // through areaOfSection.
            FocusItem(
                id = "gene/${g.id}",
                source = FocusItem.Source.gene,
                level = when (g.level) { "high" -> 2; "mid" -> 1; else -> 0 },
                title = g.name,
                detail = g.badge,
                tag = geneTag(areaOfSection(g.sectionKey)),
                why = bullets,
                actions = item?.detail?.advice.orEmpty(),
                note = item?.detail?.medicalNote.orEmpty(),
                evidence = if (source.isEmpty()) "基因报告" else "${source}证据",
            )
        }
    }
}
