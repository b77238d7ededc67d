package cn.mellatec.health.profile

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import cn.mellatec.health.ai.GeneReportData
import cn.mellatec.health.ui.FormSection
import cn.mellatec.health.ui.Screen
import cn.mellatec.health.ui.FormBackground
import cn.mellatec.health.ui.LocalNav

/**
 * Fixed order: summary, then imported reports when present, then test sections.
 */
@Composable
fun GeneReportDetailsView(data: GeneReportData) {
    val nav = LocalNav.current
    Screen(title = "报告明细", background = FormBackground, contentPadding = PaddingValues(top = 12.dp)) {
        FormSection {
            GeneReportSummary(data, nav)
        }

        // The imported reports section only appears when the report has sources
        val sources = data.sources ?: emptyList()
        if (sources.isNotEmpty()) {
            FormSection("已导入的索真报告") {
                // Rows follow list order; duplicate entries each get a row.
                sources.forEach { source ->
                    GeneReportItemRow(source)
                }
            }
        }

        FormSection("检测板块") {
            GeneReportSections(data, nav)
        }
    }
}
