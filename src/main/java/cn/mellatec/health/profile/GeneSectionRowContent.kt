/*
 * Fills one section row with a weighted title on the left, then the item count and a chevron on
 * the right.
 */
package cn.mellatec.health.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.mellatec.health.ai.GeneReportData
import cn.mellatec.health.ui.SFIcon
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.tgBody

/** Section title, item count and a chevron. */
@Composable
internal fun RowScope.GeneSectionRowContent(section: GeneReportData.Section) {
    Text(
        section.title,
        color = TG.ink,
        style = tgBody(17),
        modifier = Modifier.weight(1f),
    )
    // The count is items.size, so an empty section shows 0.
    Text(
        "${section.items.size} 项",
        color = TG.inkMed,
        style = tgBody(12),
    )
    // A 6dp gap keeps the count from touching the chevron.
    Spacer(Modifier.width(6.dp))
    SFIcon("chevron.right", TG.inkFaint, 14.dp)
}
