/*
 * Renders one gene-source subject as a column with the name in a larger body style above a smaller
 * detail line.
 */
package cn.mellatec.health.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import cn.mellatec.health.ai.GeneSourceSubject
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.tgBody

@Composable
internal fun RowScope.GeneSourceSubjectColumn(subject: GeneSourceSubject) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(subject.name, color = TG.ink, style = tgBody(17))
        // Joins sex, identity hint and a report-status label with " · ", dropping empty parts; the
        // status label is never empty, so the line always has text.
        Text(
            listOf(subject.sex, subject.identity_hint, if (subject.completed_report_available) "有已完成报告" else "暂未有已完成报告").filter { it.isNotEmpty() }.joinToString(" · "),
            color = TG.inkMed,
            style = tgBody(13)
        )
    }
}
