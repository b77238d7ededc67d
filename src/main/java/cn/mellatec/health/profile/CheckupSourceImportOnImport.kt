/*
 * Imports one checkup report from an organization, saves the resulting items, reports the saved
 * count with a summary message, then closes.
 */
package cn.mellatec.health.profile

import cn.mellatec.health.ai.CheckupSourceOrganization
import cn.mellatec.health.ai.CheckupSourceReport
import cn.mellatec.health.ai.CheckupSourceService

suspend fun importReportAndFinish(
    grant: String,
    name: String,
    org: CheckupSourceOrganization,
    report: CheckupSourceReport,
    onImported: (Int, String) -> Unit,
    onDismiss: () -> Unit,
) {
    val items = CheckupSourceService.importReport(grant, name, org.code, report)
    val imported = CheckupSourceService.save(items)
    val title = items.title
    val date = CheckupSourceService.normalizedDate(items.examDate)
    onImported(
        imported,
        "已导入「$title」${date}，共 $imported 项。",
    )
    // onDismiss runs only after onImported, and if import or save throws, neither callback is
    // reached.
    onDismiss()
}
