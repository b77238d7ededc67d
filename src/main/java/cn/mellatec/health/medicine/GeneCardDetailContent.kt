/*
 * Invoked as a composable, the instance shows the medication-area guidance detail for the given
 * section together with the report data, or the plain report view when no section was supplied.
 */
package cn.mellatec.health.medicine

import androidx.compose.runtime.Composable
import cn.mellatec.health.ai.GeneGuidance
import cn.mellatec.health.ai.GeneReportData
import cn.mellatec.health.profile.GeneGuidanceDetailView
import cn.mellatec.health.profile.GeneReportView
import cn.mellatec.health.ui.GeneHealthArea

/** 基因用药指南卡详情：有 guide 时渲染用药方向的指南详情，否则渲染完整基因报告。 */
class GeneCardDetailContent(private val guide: GeneGuidance.Section?, private val report: GeneReportData) {
    @Composable operator fun invoke() {
        if (guide != null) GeneGuidanceDetailView(GeneHealthArea.medication, guide, report) else GeneReportView()
    }
}
