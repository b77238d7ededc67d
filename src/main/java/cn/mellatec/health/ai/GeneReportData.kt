package cn.mellatec.health.ai

import cn.mellatec.health.data.GeneItem
import kotlinx.serialization.Serializable

/**
 * 基因解读的数据模型：元信息、亮点与按模块分组的条目。
 */
@Serializable
data class GeneReportData(
    var meta: Meta = Meta(),
    var highlights: List<Highlight> = emptyList(),
    var sections: List<Section> = emptyList(),
    /** 这批基因读数来源的已归档报告。 */
    var sources: List<GeneStoredReport>? = null,
    /** 解读所依据的指南快照。 */
    var guidance: GeneGuidance? = null
) {
    /**
     * Turns flat gene cards into sections and highlights, with the helper functions that give each
     * card its level, badge and group.
     */
    companion object {
        private data class Quad(val key: String, val title: String, val icon: String, val tone: String)

        /**
         * 把平铺的 [GeneItem] 卡片组装成 sections：
         * 按类别分模块、按风险分群排序（高 > 中 > 正常 > 低）。
         */
        fun fromCards(items: List<GeneItem>, name: String = ""): GeneReportData {
            /**
             * The order of this list sets the order of the sections. Cards whose category is none
             * of these four keys are dropped.
             */
            val quads = listOf(
                Quad("disease", "疾病风险", "heart.text.square", "terracotta"),
                Quad("pgx", "用药安全", "pills", "warmOrange"),
                Quad("trait", "营养代谢与特质", "leaf", "sage"),
                Quad("ancestry", "祖源", "globe.asia.australia", "mistBlue")
            )
            val sections = mutableListOf<Section>()
            val highlights = mutableListOf<Highlight>()
            /**
             * Rank used for sorting: high 0, mid 1, normal 2, low 3. A level missing from the map
             * sorts as 2, next to normal.
             */
            val order = mapOf("high" to 0, "mid" to 1, "low" to 3, "normal" to 2)
            for (q in quads) {
                // A card with an empty category is counted as disease.
                val catItems = items.filter { (it.category.ifEmpty { "disease" }) == q.key }
                if (catItems.isEmpty()) continue
                var sectionItems = catItems.map { item(it) }.toMutableList()
                if (q.key == "pgx") { // 用药：单个普通位点不单开小分类，并入“其他基因”
                    // Group sizes are counted before any renaming. A group with one normal or low
                    // item, such as a lone normal CYP2C19, moves into the shared group. A lone
                    // high or mid item keeps its own group.
                    val counts = sectionItems.groupingBy { it.group }.eachCount()
                    sectionItems = sectionItems.map { i ->
                        if ((counts[i.group] ?: 0) <= 1 && i.level in listOf("normal", "low")) i.copy(group = "其他基因（正常）") else i
                    }.toMutableList()
                }
                // Items are sorted by risk rank, then by group name. The sort is stable, so cards
                // that tie keep their input order.
                sectionItems.sortWith(compareBy({ order[it.level] ?: 2 }, { it.group }))
                // Counts the distinct non-empty groups left after the pgx merge. For example, 5
                // cards in 2 groups give the subtitle "5 条 · 2 个领域".
                val nGroups = sectionItems.map { it.group }.filter { it.isNotEmpty() }.toSet().size
                val sub = "${catItems.size} 条" + (if (nGroups > 0) " · $nGroups 个领域" else "")
                sections.add(Section(q.key, q.title, sub, q.icon, q.tone, sectionItems))
                // 亮点：本批里高风险（用药取高+中风险），疾病多给几条，总数最多 10 条
                val hi = if (q.key == "pgx") sectionItems.filter { it.level == "high" || it.level == "mid" } else sectionItems.filter { it.level == "high" }
                // Each section can add up to 6 (disease) or 4 items, and every add checks the
                // overall cap of 10. Disease is processed first, so 6 disease plus 4 pgx
                // highlights fill the cap, and trait and ancestry add none.
                hi.take(if (q.key == "disease") 6 else 4).forEach { if (highlights.size < 10) highlights.add(Highlight(name = it.name, badge = it.badge, level = it.level, sectionKey = q.key)) }
            }
            /**
             * Only name and seq are set in Meta, and sources and guidance stay null.
             */
            return GeneReportData(Meta(name = name, seq = "上传报告解析"), highlights, sections)
        }

        /**
         * Takes the leading run that starts with a letter and continues with letters, digits or
         * hyphens, then uppercases it. For example, "cyp2c19*2" gives "CYP2C19". If nothing
         * matches, or the match is one character long, the trimmed input is returned unchanged.
         */
        fun geneSymbol(raw: String): String {
            val s = raw.trim()
            return Regex("^[A-Za-z][A-Za-z0-9-]*").find(s)?.value?.uppercase()?.takeIf { it.length >= 2 } ?: s
        }

        /**
         * The keyword lists are tried in order, so a high keyword wins over a mid one. The card's
         * tone is used only when the detail text has none of the keywords.
         */
        private fun item(g: GeneItem): Item {
            val d = g.detail
            val level: String = when {
                listOf("高风险", "较高", "慎用", "禁用", "避免").any { it in d } -> "high"
                listOf("中风险", "中等", "减量", "调整剂量", "慢代谢", "弱代谢").any { it in d } -> "mid"
                listOf("低风险", "较低").any { it in d } -> "low"
                g.tone == "terracotta" -> "high"
                g.tone == "warmOrange" -> "mid"
                else -> "normal"
            }
            var risk: String = GeneRisk.label(level)
            // When a relative-risk figure is found, it is added to the label, as in "label · RR
            // 1.8". Otherwise, a metaboliser phrase such as "慢代谢" replaces the label completely.
            val rr = Regex("RR\\s*[0-9.]+").find(d)
            if (rr != null) {
                risk = GeneRisk.label(level) + " · " + rr.value
            } else {
                Regex("(超快|快|正常|中间|慢|弱|无)代谢").find(d)?.let { risk = it.value }
            }
            val det = Detail(level = level, scienceMeaning = d)
            // For pgx cards the group is the gene symbol. The domain is added to the name only
            // when the gene is already in exact symbol form: "CYP2C19" with domain "氯吡格雷" becomes
            // "CYP2C19 · 氯吡格雷".
            if (g.category == "pgx") {
                val sym = geneSymbol(g.gene)
                val name = if (g.gene == sym && g.domain.isNotEmpty()) "${g.gene} · ${g.domain}" else g.gene
                return Item(name = name, sub = d, level = level, badge = risk, group = sym, detail = det)
            } else {
                return Item(name = g.gene, sub = d, level = level, badge = risk, group = g.domain, detail = det)
            }
        }
    }

    /**
     * fromCards keeps the defaults for sex, ref, date and sampleId.
     */
    @Serializable
    data class Meta(
        var name: String = "",
        var sex: String = "",
        var ref: String = "GRCh38",
        var date: String = "",
        var sampleId: String = "",
        var seq: String = "WGS ≈35×"
    )

    /**
     * Without a sourceID, the id is "sectionKey/name".
     */
    @Serializable
    data class Highlight(
        var sourceID: String? = null,
        var name: String = "",
        var badge: String = "",
        var level: String = "", // high | mid | low | normal
        var sectionKey: String = ""
    ) { val id: String get() = sourceID ?: "$sectionKey/$name" }

    /**
     * Each key comes from one quad, so sections built by fromCards have unique ids.
     */
    @Serializable
    data class Section(
        var key: String = "",
        var title: String = "",
        var subtitle: String = "",
        var icon: String = "", // SF Symbol 名
        var tone: String = "", // terracotta | sage | mistBlue | warmOrange
        var items: List<Item> = emptyList()
    ) { val id: String get() = key }

    @Serializable
    data class Item(
        var sourceID: String? = null,
        var sourceReportTitles: List<String>? = null,
        var evidenceIDs: List<String>? = null,
        var name: String = "",
        var sub: String = "",
        var level: String = "", // high | mid | normal | low
        var badge: String = "",
        var group: String = "", // 子分组：疾病领域 / 基因符号
        var detail: Detail? = null
    ) {
        /**
         * Two items with the same group and name but no sourceID get the same id.
         */
        val id: String get() = sourceID ?: (if (group.isEmpty()) name else "$group/$name")
    }

    /**
     * fromCards fills only level and scienceMeaning, and the other fields keep their defaults.
     */
    @Serializable
    data class Detail(
        var level: String = "normal", // high|mid|low|normal
        var evidence: String = "",
        var knowledgeVersion: String? = null,
        var metrics: List<Metric> = emptyList(),
        var loci: List<Locus> = emptyList(),
        var scienceWhat: String = "",
        var scienceMeaning: String = "",
        var advice: List<String> = emptyList(),
        var medicalNote: String = "",
        var ancestry: Ancestry? = null
    )

    @Serializable data class Metric(var label: String = "", var value: String = "")
    @Serializable data class Locus(var rsid: String = "", var allele: String = "", var yourType: String = "", var note: String = "", var flagged: Boolean = false)
    @Serializable data class Ancestry(var haplogroup: String = "", var region: String = "", var story: String = "", var timeline: List<TL> = emptyList()) {
        /**
         * Backticks are needed because when is a Kotlin keyword. The serialized field name is
         * still "when".
         */
        @Serializable data class TL(var `when`: String = "", var text: String = "")
    }
}
