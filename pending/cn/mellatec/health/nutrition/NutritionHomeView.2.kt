package cn.mellatec.health.nutrition

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.mellatec.health.data.FoodItem
import cn.mellatec.health.ui.ArchivePalette
import cn.mellatec.health.ui.RowDivider
import cn.mellatec.health.ui.SFIcon
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.archiveCard
import cn.mellatec.health.ui.Semibold
import cn.mellatec.health.ui.tgBody
import cn.mellatec.health.ui.tgTitle

// A titled card of food rows. Foods found in [marked] get a status icon; [limit] switches the
// section to the "control the amount" variant with avoid/control tags.
@Composable
private fun FoodSection(title: String, foods: List<FoodItem>, marked: List<FoodItem>, limit: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Bottom alignment plus the subtitle's 2.dp bottom padding sets the small text near the
        // title's baseline.
        Row(
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(title, color = ArchivePalette.ink, style = tgTitle(18))
            Text(
                if (limit) "控制量就好，不必完全不吃" else "每吃到一种，饮食评分 +15",
                modifier = Modifier.padding(bottom = 2.dp),
                color = ArchivePalette.secondary,
                style = tgBody(12)
            )
        }
        Column(modifier = Modifier.fillMaxWidth().archiveCard(20.dp)) {
            foods.forEachIndexed { index, item ->
                if (index > 0) RowDivider(58.dp)
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 11.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The fixed 34.dp width keeps names lined up across rows, whatever width each
                    // emoji has.
                    Text(
                        item.emoji,
                        modifier = Modifier.width(34.dp),
                        fontSize = 24.sp,
                        textAlign = TextAlign.Center
                    )
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(3.dp)
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            Text(item.name, color = ArchivePalette.ink, style = tgBody(15, Semibold))
                            if (limit) {
                                // In the limit variant every row carries a tag: "avoid" foods get
                                // a filled terracotta pill with white text, and the rest get a
                                // neutral "control" pill.
                                Text(
                                    if (item.avoid) "尽量避开" else "控制量",
                                    modifier = Modifier
                                        .background(
                                            if (item.avoid) TG.terracotta else TG.divider,
                                            CircleShape
                                        )
                                        .padding(horizontal = 6.dp, vertical = 2.dp),
                                    color = if (item.avoid) Color.White else ArchivePalette.secondary,
                                    style = tgBody(11, Semibold)
                                )
                            }
                            // Matching is by id rather than by object identity, so a marked copy
                            // of the same food still counts. Each row scans the whole marked list,
                            // and duplicate ids there change nothing.
                            if (marked.any { it.id == item.id }) {
                                // In the limit variant a marked food gets an amber warning icon;
                                // otherwise it gets a check mark.
                                SFIcon(
                                    if (limit) "exclamationmark.circle.fill" else "checkmark.circle.fill",
                                    if (limit) TG.amber else tone,
                                    14.dp
                                )
                            }
                        }
                        // The reason line is left out when it is empty, so short rows keep no
                        // blank gap.
                        if (item.reason.isNotEmpty()) {
                            Text(
                                item.reason,
                                color = ArchivePalette.secondary,
                                style = tgBody(13).copy(lineHeight = 18.sp)
                            )
                        }
                    }
                }
            }
        }
    }
}
