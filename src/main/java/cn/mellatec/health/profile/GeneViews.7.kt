package cn.mellatec.health.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cn.mellatec.health.ai.GeneReportData
import cn.mellatec.health.ai.GeneRisk
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.hex
import cn.mellatec.health.ui.tgBody
import cn.mellatec.health.ui.tgTitle

// Row of up to two metric blocks (label over value) for a gene report detail.
@Composable
private fun MetricBlocks(d: GeneReportData.Detail, dark: Boolean, riskColor: Boolean) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Only the first two metrics are shown; any further ones are dropped, and an empty list
        // leaves the row blank.
        for (m in d.metrics.take(2)) {
            // These colours don't depend on the metric, so all blocks share them.
            val cellBg = if (dark) Color.White.copy(alpha = 0.16f) else hex("FBF6F4")
            val lab = if (dark) Color.White.copy(alpha = 0.80f) else TG.inkSoft
            // Dark mode takes precedence, so risk-level colouring appears only on light
            // backgrounds.
            val vc = when {
                dark -> Color.White
                riskColor -> GeneRisk.fg(d.level)
                else -> TG.ink
            }
            // Each block has weight 1, so two blocks split the width evenly and a lone block fills
            // the row.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .background(cellBg, RoundedCornerShape(12.dp))
                    .padding(horizontal = 12.dp, vertical = 11.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(m.label, color = lab, style = tgBody(11))
                Text(m.value, color = vc, style = tgTitle(18))
            }
        }
    }
}
