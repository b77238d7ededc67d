package cn.mellatec.health.profile

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cn.mellatec.health.ui.MetricRowCard
import cn.mellatec.health.ui.SFIcon
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.Medium
import cn.mellatec.health.ui.Semibold
import cn.mellatec.health.ui.tap
import cn.mellatec.health.ui.tgBody

// Sections of metric groups; a group's items are shown while its sys is in `expanded`.
@Composable
fun MetricGroupList(
    sections: List<MetricGrouping.Section>,
    expanded: SnapshotStateList<String>,
) {
    Column {
        for (section in sections) {
            Row(
                Modifier.padding(top = 6.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(section.title, color = TG.inkMed, style = tgBody(13, Semibold))
                // This count comes from the section itself and is not summed from its groups here.
                Text("${section.count} 项", color = TG.inkSoft, style = tgBody(12))
            }

            for (group in section.groups) {
                // Membership in the snapshot list is read here, so adding or removing a sys from
                // `expanded` recomposes this header and body. Groups sharing a sys open and close
                // together. The header tap adds the sys only when absent, so it never puts a
                // duplicate in the list.
                val open = group.sys in expanded
                Column(
                    Modifier.padding(bottom = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Header
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .background(Color.White, RoundedCornerShape(12.dp))
                            .tap { if (open) expanded.remove(group.sys) else expanded.add(group.sys) }
                            .padding(horizontal = 14.dp, vertical = 11.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(group.sys, color = TG.ink, style = tgBody(14, Semibold))
                        // The badge is hidden when the count is zero or negative.
                        if (group.abnormal > 0) {
                            Text(
                                "${group.abnormal} 异常",
                                Modifier
                                    .background(TG.terracotta.copy(alpha = 0.10f), CircleShape)
                                    .padding(horizontal = 7.dp, vertical = 2.dp),
                                color = TG.terracotta,
                                style = tgBody(10, Medium),
                            )
                        }
                        // The weighted spacer takes the leftover width, pushing the item count and
                        // chevron to the far right.
                        Spacer(Modifier.weight(1f))
                        Text("${group.items.size}", color = TG.inkSoft, style = tgBody(12))
                        SFIcon(if (open) "chevron.up" else "chevron.down", TG.inkSoft, 13.dp)
                    }

                    // Body
                    AnimatedVisibility(open) {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            for (m in group.items) {
                                // Each row's abnormal flag is worked out again for that metric
                                // rather than taken from group.abnormal.
                                MetricRowCard(m, CheckupInsight.isAbnormal(m))
                            }
                        }
                    }
                }
            }
        }
    }
}
