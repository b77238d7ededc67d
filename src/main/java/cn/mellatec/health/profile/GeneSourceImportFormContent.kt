/*
 * Renders the report section of the GeneSource import form as Compose rows that read and write
 * shared MutableState holders. While the report list is empty, it shows a placeholder and a fetch
 * button that runs the report query through run with a status label. Once reports exist, each one
 * becomes a row, and tapping a row stores that report in pending and sets confirmImport.
 */
package cn.mellatec.health.profile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.mellatec.health.ai.GeneSourceOTP
import cn.mellatec.health.ai.GeneSourceReport
import cn.mellatec.health.ai.GeneSourceService
import cn.mellatec.health.ai.GeneSourceSubject
import cn.mellatec.health.ui.FormRow
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun GeneSourceImportFormContent(
    reports: MutableState<List<GeneSourceReport>>,
    selected: MutableState<GeneSourceSubject?>,
    grant: MutableState<String?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    progress: MutableState<String>,
    message: MutableState<String?>,
    otp: MutableState<GeneSourceOTP?>,
    verified: MutableState<Boolean>,
    subjects: MutableState<List<GeneSourceSubject>>,
    code: MutableState<String>,
    pending: MutableState<GeneSourceReport?>,
    confirmImport: MutableState<Boolean>,
) {
    // The placeholder and the fetch button show only while the list is empty, so no fetch control
    // appears once any report is listed.
    if (reports.value.isEmpty()) {
        FormRow(content = { FormEmptyText("完成上方步骤后，您的 PDF 报告会显示在这里。") })
        FormRow(showDivider = false, onClick = {
            val subject = selected.value
            val token = grant.value
            // Fetching needs both a chosen subject and a granted session
            if (subject != null && token != null) {
                // run receives the shared form state and the progress text for this query, and the
                // query itself sits in the trailing lambda.
                run(scope, busy, progress, message, otp, grant, verified, subjects, selected, reports, code, pending, "正在查询已完成报告…") {
                    // selected and reports go in as state holders, not as their current values.
                    loadGeneSourceReports(token, subject, selected, reports)
                }
            }
        }) { FormFooterButton("获取报告") }
    }
    // Only the last row has no divider; with three reports, rows 0 and 1 get one and row 2 does
    // not.
    reports.value.forEachIndexed { i, r ->
        // Rows can only be picked while no request is running
        FormRow(
            showDivider = i < reports.value.size - 1,
            onClick = if (!busy.value) { { pending.value = r; confirmImport.value = true } } else null,
        ) { GeneSourceReportRow(r) }
    }
}
