/*
 * Turns a medication into a single gene hint from a report. Its generic name, name and brand are
 * normalized and stripped of salt forms, then matched against PGx and medicine section items first
 * and guidance medication items second. The first item found in either pass is returned. Both
 * passes use the same candidate list and the same `hit` test.
 */
package cn.mellatec.health.ai

import cn.mellatec.health.data.Medication

/**
 * 药物 ↔ 基因提示匹配：用药名去匹配报告里的 PGx / 用药基因段落条目（name 或 sub），
 * 命中就把基因指向（badge · sub）+ 临床提醒（advice[0] 或 medicalNote）抽成一条 [MedGeneHint]；
 * 没命中时再到 guidance 的 medication 段落里按 title / why 兜底匹配。
 */
object MedGeneMatcher {

    fun hint(med: Medication, report: GeneReportData?): MedGeneHint? {
        if (report == null) return null
        // 用 generic / name / brand 任一去匹配报告里的 PGx/用药项
        val candidates = listOf(med.genericName, med.name, med.brand)
            .map { normalize(it) }
            .map(::stripSalt)
            .filter { it.length >= 2 }
        // Candidates shorter than 2 characters are dropped, so a medication whose names are all
        // blank or one character long gets no hint.
        if (candidates.isEmpty()) return null

        // 1) 先扫报告 sections 里的 PGx / 用药基因 项
        val targetSections = report.sections.filter { it.key == "pgx" || it.key.startsWith("medicine") }
        // There is no ranking: the first matching item, in section order and then item order,
        // wins.
        val matched = targetSections.flatMap { it.items }.firstOrNull { item ->
            hit(candidates, item.name) || hit(candidates, item.sub)
        }
        if (matched != null) {
            val detail = matched.detail
            val tip = detail?.let { d ->
                val first = d.advice.firstOrNull()
                // `medicalNote` is used only when `advice` is empty; a null detail gives an empty
                // tip.
                if (first != null) first else d.medicalNote
            } ?: ""
            return MedGeneHint(
                title = matched.name,
                detail = listOf(matched.badge, matched.sub).filter { it.isNotEmpty() }.joinToString(" · "),
                advice = tip,
                level = matched.level
            )
        }
        // 2) 兜底：guidance 里 medication 段落的提示
        val medicationGuidance = report.guidance?.sections?.firstOrNull { it.key == "medication" }
        val guidanceHit = medicationGuidance?.items?.firstOrNull {
            hit(candidates, it.title) || hit(candidates, it.why)
        }
        // Guidance matches carry no level of their own, so they are always reported as "mid".
        if (guidanceHit != null) {
            return MedGeneHint(
                title = guidanceHit.title,
                detail = guidanceHit.why,
                advice = guidanceHit.actions.firstOrNull() ?: "",
                level = "mid"
            )
        }
        return null
    }

    // 双向包含匹配：反向包含只在候选词至少 3 个字、被比较文本至少 2 个字时才算
    private fun hit(candidates: List<String>, hay: String): Boolean {
        val h = normalize(hay)
        // For example, candidate "阿托伐他汀" matches hay "他汀" in reverse, because the candidate has 5
        // characters and the hay has 2.
        return candidates.any { c ->
            h.contains(c) || (c.length >= 3 && c.contains(h) && h.length >= 2)
        }
    }

    /**
     * 剥掉常见药盐前缀和金属离子后缀，让带盐形的药名也能匹配到通用名。
     */
    private fun stripSalt(s: String): String {
        var r = s
        // 前缀：盐类（盐酸/苯磺酸/马来酸/琥珀酸/酒石酸/甲磺酸/富马酸/硫酸/枸橼酸）
        for (p in listOf("盐酸", "苯磺酸", "马来酸", "琥珀酸", "酒石酸", "甲磺酸", "富马酸", "硫酸", "枸橼酸")) {
            // "盐酸二甲双胍" becomes "二甲双胍". The length check keeps at least 2 characters after the
            // prefix is removed.
            if (r.startsWith(p) && r.length > p.length + 1) r = r.substring(p.length)
        }
        // 后缀：金属离子（钙/钠/钾/镁）
        for (ion in listOf("钙", "钠", "钾", "镁")) {
            // "阿托伐他汀钙" becomes "阿托伐他汀". Only one ion character is removed per match.
            if (r.endsWith(ion) && r.length > 2) r = r.dropLast(1)
        }
        return r
    }

    /**
     * Dosage-form words are removed anywhere in the string, so "阿司匹林肠溶片" becomes "阿司匹林". It runs
     * on both the candidates and the hay, so both sides are compared in the same form.
     */
    private fun normalize(s: String): String = s.lowercase()
        .replace(" ", "")
        .replace("片", "")
        .replace("胶囊", "")
        .replace("缓释", "")
        .replace("肠溶", "")
}
