/*
 * Builds up to five highlighted guidance items for the health archive from a gene report. Each
 * guidance item is matched to report details and context facts through shared evidence ids. It is
 * ranked from 0 to 2 and labelled by the kind of evidence behind it. When the guidance supplies
 * its own highlight list, that list decides the order and priority. Otherwise candidates are
 * sorted by rank, with at most two per area.
 */
package cn.mellatec.health.profile

import cn.mellatec.health.ai.GeneGuidance
import cn.mellatec.health.ai.GeneReportData
import cn.mellatec.health.ui.GeneHealthArea

class HealthArchiveHighlight(
  val area: GeneHealthArea,
  val section: GeneGuidance.Section,
  val item: GeneGuidance.Item,
  val rank: Int,
  val evidenceLabel: String
) {
  val id: String get() = "${area.id}/${item.id}"
  val priorityLabel: String
    get() = when (rank) {
      2 -> "重点"
      1 -> "关注"
      else -> "建议"
    }

  companion object {
    fun select(report: GeneReportData?): List<HealthArchiveHighlight> {
      val guidance = report?.guidance ?: return emptyList()
      val details = report.sections.flatMap { it.items }
      val candidates = GeneHealthArea.entries.flatMap { area ->
        guidance.sections.firstOrNull { it.key == area.id }?.let { section ->
          section.items.mapNotNull { item ->
            val related = details.filter { detail ->
              detail.evidenceIDs.orEmpty().any { it in item.evidence_ids }
            }
            val facts = guidance.context_facts.orEmpty().filter { it.id in item.evidence_ids }
            // Items backed by neither a report detail nor a context fact are dropped.
            if (related.isEmpty() && facts.isEmpty()) return@mapNotNull null
            val rank = related.maxOfOrNull {
              when (it.level) {
                "high" -> 2
                "mid" -> 1
                else -> 0
              }
            } ?: 0
            val evidence = related.mapNotNull { it.detail?.evidence }.filter { it in listOf("强", "中", "弱") }.toSet()
            val label = when {
              facts.isNotEmpty() && related.isEmpty() -> "健康档案依据"
              facts.isNotEmpty() -> "综合依据"
              // If every related detail shares one strength, for example all "强", the label
              // becomes "强证据". Mixed or missing strengths fall back to the generic report label.
              evidence.size == 1 && related.all { it.detail?.evidence in evidence } -> "${evidence.first()}证据"
              else -> "报告依据"
            }
            HealthArchiveHighlight(area, section, item, rank, label)
          }
        }.orEmpty()
      }

      val prioritized = guidance.highlights
      // An empty supplied list is honoured only when status is complete, and then no highlights
      // are returned. Entries without a matching candidate are skipped.
      if (prioritized != null && (guidance.status == "complete" || prioritized.isNotEmpty())) {
        return prioritized.mapNotNull { highlight ->
          candidates.find { it.area.id == highlight.section_key && it.item.id == highlight.item_id }?.let { found ->
            HealthArchiveHighlight(found.area, found.section, found.item, when (highlight.priority) {
              "high" -> 2
              "medium" -> 1
              else -> 0
            }, found.evidenceLabel)
          }
        }.take(5)
      }

      // At most two highlights per area, highest rank first.
      val counts = mutableMapOf<String, Int>()
      // sortedByDescending is stable, so items of equal rank keep the area enum order.
      return candidates.sortedByDescending { it.rank }.filter {
        val count = counts[it.area.id] ?: 0
        if (count >= 2) return@filter false
        counts[it.area.id] = count + 1
        true
      }.take(5)
    }
  }
}
