/*
 * Shows one section's detail page by delegating to GeneSectionListView.
 */
package cn.mellatec.health.profile

import androidx.compose.runtime.Composable
import cn.mellatec.health.ai.GeneReportData

@Composable
internal fun GeneSectionDetailContent(section: GeneReportData.Section) {
    GeneSectionListView(section)
}
