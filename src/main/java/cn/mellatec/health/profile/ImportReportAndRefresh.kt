/*
 * Imports one GeneSource report, saves it locally, then tries to regenerate the health plan before
 * reporting a summary through onImported and closing through onDismiss. The steps run in order. If
 * importReport or save throws, neither callback runs, while a failed plan refresh is absorbed.
 */
package cn.mellatec.health.profile

import androidx.compose.runtime.MutableState
import cn.mellatec.health.ai.GeneReportMerger
import cn.mellatec.health.ai.GeneSourceImporter
import cn.mellatec.health.ai.GeneSourceReport
import cn.mellatec.health.ai.GeneSourceService
import cn.mellatec.health.ai.GeneSourceSubject
import cn.mellatec.health.ai.PlanRefresh

internal suspend fun importReportAndRefresh(grant: String, subject: GeneSourceSubject, report: GeneSourceReport, onImported: (Int, String) -> Unit, onDismiss: () -> Unit, progress: MutableState<String>) {
    val imported = GeneSourceService.importReport(grant, subject.id, report.id)
    val saved = GeneSourceImporter.save(imported)
    progress.value = "正在更新健康计划…"
    // Any Exception from the plan refresh becomes a fallback notice, so a report that was already
    // saved is still announced.
    val planInfo = try {
        PlanRefresh.regenerate(requireServer = true).message
    } catch (e: Exception) {
        "报告已保存，健康计划暂时未能更新，请稍后重新评估。"
    }
    // The count covers cards merged from every saved source, not just the report imported here.
    val count = GeneReportMerger.cards(saved.sources ?: emptyList()).size
    // Null sources count as no report, as they give no card.
    onImported(count, "已合并 ${saved.sources?.size ?: 0} 份索真报告，共 $count 条基因结论。\n$planInfo")
    onDismiss()
}
