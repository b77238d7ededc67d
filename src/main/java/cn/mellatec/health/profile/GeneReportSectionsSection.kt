/*
 * Lists every section of the report as its own row. Tapping a row pushes GeneSectionDetailContent
 * for that section onto nav.
 */
package cn.mellatec.health.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import cn.mellatec.health.ai.GeneReportData
import cn.mellatec.health.ui.FormRow
import cn.mellatec.health.ui.Nav

/** One row per report section; tapping a row pushes that section's list. */
@Composable
internal fun ColumnScope.GeneReportSectionsSection(data: GeneReportData, nav: Nav) {
    // Only the last row drops its divider: with 3 sections, indices 0 and 1 show one and index 2
    // does not. An empty list renders no rows.
    data.sections.forEachIndexed { i, section ->
        FormRow(
            showDivider = i < data.sections.size - 1,
            onClick = { nav.push { GeneSectionDetailContent(section) } },
        ) {
            GeneSectionRowContent(section)
        }
    }
}
