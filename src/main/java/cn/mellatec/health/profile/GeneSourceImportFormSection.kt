/*
 * Renders the subject-selection part of the gene-source import form, driven entirely by
 * MutableState holders shared with the caller. While no subjects are loaded it shows a heading row
 * and a refresh row that reloads subjects. Once subjects are loaded, each becomes a clickable row
 * that records the selection and fetches that subject's reports. Both requests go through run and
 * need a non-null grant token.
 */
package cn.mellatec.health.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import cn.mellatec.health.ai.GeneSourceOTP
import cn.mellatec.health.ai.GeneSourceReport
import cn.mellatec.health.ai.GeneSourceService
import cn.mellatec.health.ai.GeneSourceSubject
import cn.mellatec.health.ui.FormRow
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.tgBody
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.GeneSourceImportFormSection(subjects: MutableState<List<GeneSourceSubject>>, grant: MutableState<String?>, scope: CoroutineScope, busy: MutableState<Boolean>, progress: MutableState<String>, message: MutableState<String?>, otp: MutableState<GeneSourceOTP?>, verified: MutableState<Boolean>, selected: MutableState<GeneSourceSubject?>, reports: MutableState<List<GeneSourceReport>>, code: MutableState<String>, pending: MutableState<GeneSourceReport?>) {
    // The heading and refresh rows appear only while the list is empty; once
    // loadGeneSourceSubjects fills subjects, the per-subject rows below take their place.
    if (subjects.value.isEmpty()) {
        FormRow(false) {
            Text(text = "第一步：选择受检人", color = TG.ink, style = tgBody(15), modifier = Modifier.weight(weight = 1f))
            Text(text = "通常是本人或家庭成员", color = TG.inkSoft, style = tgBody(12))
        }
        FormRow(false, {
            // A null grant makes this click do nothing, because let skips the block.
            grant.value?.let { token ->
                run(scope, busy, progress, message, otp, grant, verified, subjects, selected, reports, code, pending, "正在查询受检人…") {
                    loadGeneSourceSubjects(token, subjects)
                }
            }
        }) {
            Text(text = "刷新可选项目", color = TG.sage, style = tgBody(17), modifier = Modifier.weight(weight = 1f))
            Text(text = "换自己后点这里", color = TG.inkSoft, style = tgBody(12))
        }
    }
    subjects.value.forEachIndexed { index, subject ->
        // Rows stay inert while a request is running.
        FormRow(index < subjects.value.size - 1, if (!busy.value) ({
            grant.value?.let { token ->
                run(scope, busy, progress, message, otp, grant, verified, subjects, selected, reports, code, pending, "正在查询已完成报告…") {
                    // The selection is stored before the reports request starts, so it stays set
                    // even if loadReports throws.
                    selected.value = subject
                    loadReports(grant = token, subject = subject, reports = reports)
                }
            }
        }) else {
            null
        }) {
            GeneSourceSubjectColumn(subject)
        }
    }
}
