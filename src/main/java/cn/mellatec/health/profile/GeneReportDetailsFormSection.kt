/*
 * Renders a single tappable form row with a fixed label and a right chevron. Tapping pushes a
 * GeneDeepReportPage for the same report data onto nav.
 */
package cn.mellatec.health.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.mellatec.health.ai.GeneReportData
import cn.mellatec.health.ui.FormRow
import cn.mellatec.health.ui.Nav
import cn.mellatec.health.ui.SFIcon
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.tgBody

/** Single row without divider that opens a page for the whole report. */
@Composable
internal fun ColumnScope.GeneReportDetailsFormSection(nav: Nav, data: GeneReportData) {
  // The row passes false for the divider because it stands alone, so there is no following row to
  // separate.
  FormRow(false, onClick = {
    nav.push { GeneDeepReportPage(data = data, refreshID = 0) }
  }) {
    // weight(1f) lets the label fill the leftover width, which pushes the chevron to the row's
    // right edge.
    Text("基因深度解读", color = TG.ink, style = tgBody(17), modifier = Modifier.weight(1f))
    SFIcon("chevron.right", TG.inkFaint, 14.dp)
  }
}
