/*
 * Shows one gene-source report as a column of three texts, spaced 4 dp apart: the title, a
 * metadata line and an import label.
 */
package cn.mellatec.health.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import cn.mellatec.health.ai.GeneSourceReport
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.tgBody

@Composable
internal fun RowScope.GeneSourceReportRow(report: GeneSourceReport) {
    Column(verticalArrangement = Arrangement.spacedBy(space = 4.dp)) {
        Text(text = report.title, color = TG.ink, style = tgBody(17))
        // Keeps at most the first ten characters of released_at, then drops empty parts before
        // joining: "ABCDEFGHIJKL", an empty sample_hint and "v2" give "ABCDEFGHIJ · v2".
        Text(text = listOf(report.released_at.take(n = 10), report.sample_hint, report.version).filter(predicate = String::isNotEmpty).joinToString(separator = " · "), color = TG.inkMed, style = tgBody(13))
        Text(text = "导入报告", color = TG.sage, style = tgBody(13))
    }
}
