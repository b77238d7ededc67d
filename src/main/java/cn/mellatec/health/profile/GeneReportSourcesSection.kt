package cn.mellatec.health.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import cn.mellatec.health.ai.GeneStoredReport
import cn.mellatec.health.ui.FormRow

/** One non-clickable row per stored report; the last row has no divider. */
@Composable
internal fun ColumnScope.GeneReportSourcesSection(sources: List<GeneStoredReport>) {
    // The last row has no divider, so three reports give dividers on rows 0 and 1 only. An empty
    // list draws nothing.
    sources.forEachIndexed { i, report ->
        FormRow(showDivider = i < sources.size - 1) {
            GeneReportSourceRow(report)
        }
    }
}
