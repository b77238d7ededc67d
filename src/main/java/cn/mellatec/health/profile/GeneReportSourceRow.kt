/*
 * Stacks three text lines for one stored report: the source title, a version-and-date caption, and
 * the examinee name after a fixed label.
 */
package cn.mellatec.health.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import cn.mellatec.health.ai.GeneStoredReport
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.Semibold
import cn.mellatec.health.ui.tgBody

/** Title, version/release date and examinee of one stored report. */
@Composable
internal fun GeneReportSourceRow(report: GeneStoredReport) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            report.source.title,
            color = TG.ink,
            style = tgBody(17, Semibold),
        )
        // take(10) keeps at most the first 10 characters of released_at. Empty parts are filtered
        // out before joining, so one missing value leaves no stray " · ", and both missing yield
        // an empty line.
        Text(
            listOf(report.source.version, report.source.released_at.take(10))
                .filter { it.isNotEmpty() }
                .joinToString(" · "),
            color = TG.inkMed,
            style = tgBody(12),
        )
        // The label is always shown, even when meta.name is empty.
        Text(
            "受检人：" + report.meta.name,
            color = TG.inkMed,
            style = tgBody(12),
        )
    }
}
