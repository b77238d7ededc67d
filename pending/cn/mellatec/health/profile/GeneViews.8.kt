package cn.mellatec.health.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.mellatec.health.ai.GeneReportData
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.hex
import cn.mellatec.health.ui.Semibold
import cn.mellatec.health.ui.softShadow
import cn.mellatec.health.ui.tgBody
import cn.mellatec.health.ui.tgTitle

/**
 * Shared by the story paragraph and the bullet rows so their multi-line text is spaced the same.
 */
private val detailLineHeight = 20.sp

@Composable
private fun AncestryHero(ancestry: GeneReportData.Ancestry, lineName: String) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // 渐变高光卡
        Column(
            Modifier.fillMaxWidth()
                .shadow(10.dp, RoundedCornerShape(20.dp),
                    spotColor = hex("6E5E92").copy(alpha = 0.5f))
                .background(Brush.linearGradient(listOf(hex("8A7AA8"), hex("6E5E92"))),
                    RoundedCornerShape(20.dp))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // Only the exact value "mtdna" picks the mitochondrial label. Any other lineName gets
            // the Y chromosome label.
            Text(
                if (lineName == "mtdna") "你的线粒体单倍群" else "你的 Y 染色体单倍群",
                style = tgBody(12), color = Color.White.copy(alpha = 0.8f),
            )
            Text(ancestry.haplogroup, style = tgTitle(32), color = Color.White)
            Text(ancestry.region, style = tgBody(13), color = Color.White.copy(alpha = 0.85f))
        }

        // 溯源故事与时间线
        if (ancestry.story.isNotEmpty() || ancestry.timeline.isNotEmpty()) {
            Column(Modifier.fillMaxWidth().softShadow(RoundedCornerShape(16.dp), 0.6f)
                .background(Color.White, RoundedCornerShape(16.dp))
                .padding(16.dp)) {
                // The heading is still shown when story is empty and only the timeline has
                // entries.
                Text("溯源故事", style = tgBody(14, Semibold), color = TG.ink,
                    modifier = Modifier.padding(bottom = 8.dp))
                if (ancestry.story.isNotEmpty()) {
                    Text(ancestry.story, style = tgBody(13).copy(lineHeight = detailLineHeight), color = TG.inkMed,
                        modifier = Modifier.padding(bottom = 14.dp))
                }
                for ((i, e) in ancestry.timeline.withIndex()) {
                    // IntrinsicSize.Min gives the row a fixed height, the taller of the dot column
                    // and the text column. Without it, the connector's weight(1f) would have no
                    // bounded height to fill.
                    Row(Modifier.height(IntrinsicSize.Min),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top) {
                        // 时间节点
                        Column(verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally) {
                            Box(Modifier.size(11.dp).background(hex("8A7AA8"), CircleShape))
                            if (i < ancestry.timeline.size - 1) {
                                // The connector is drawn only between nodes, so the last entry
                                // ends at its dot. weight(1f) stretches it over whatever height is
                                // left below the 11dp dot.
                                Box(Modifier.width(1.5.dp).weight(1f).background(hex("E0DAE8")))
                            }
                        }
                        // The 14dp bottom padding, not row spacing, separates the entries, so the
                        // connector also runs through the gap to the next dot.
                        Column(Modifier.padding(bottom = 14.dp), verticalArrangement = Arrangement.spacedBy(2.dp),
                            horizontalAlignment = Alignment.Start) {
                            Text(e.`when`, style = tgBody(13, Semibold), color = TG.ink)
                            Text(e.text, style = tgBody(12).copy(lineHeight = 17.sp), color = TG.inkSoft)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun BulletedCard(titles: List<String>) {
    Column(
        Modifier.fillMaxWidth()
            .softShadow(RoundedCornerShape(16.dp), strength = 0.6f)
            .background(Color.White, RoundedCornerShape(16.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        // An empty list still draws the padded white card, with no rows in it.
        for (t in titles) {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                Text("·", style = tgBody(14), color = TG.sage)
                Text(t, style = tgBody(13).copy(lineHeight = detailLineHeight), color = TG.inkSoft)
            }
        }
    }
}
