package cn.mellatec.health.nutrition

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.mellatec.health.ai.HealthGuidanceStore
import cn.mellatec.health.data.NutritionPlan
import cn.mellatec.health.ui.ArchivePalette
import cn.mellatec.health.ui.GeneHealthArea
import cn.mellatec.health.ui.SFIcon
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.archiveCard
import cn.mellatec.health.ui.Semibold
import cn.mellatec.health.ui.tap
import cn.mellatec.health.ui.tgBody

// Collapsible card with the plan's eating guide and, when a gene report is loaded, its nutrition hints.
@Composable
private fun GuideSection(plan: NutritionPlan) {
    // Plain remember, so the card reopens collapsed whenever it leaves and re-enters composition;
    // it always starts collapsed.
    var expanded by remember { mutableStateOf(false) }
    // Animates the chevron from 0° to 180°, so it points up while the card is open.
    val rotation by animateFloatAsState(if (expanded) 180f else 0f, label = "rot")
    // Nutrition section of the gene guidance, if a report is available
    val section = HealthGuidanceStore.report
        ?.guidance
        ?.sections
        ?.firstOrNull { it.key == GeneHealthArea.nutrition.id }
    // Clips the expanding and collapsing content to the card's bounds so it does not draw outside
    // while AnimatedVisibility changes its size.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .archiveCard(20.dp)
            .clipToBounds()
    ) {
        // The whole header row is the tap target, not just the chevron.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .tap { expanded = !expanded }
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .background(tone.copy(alpha = 0.11f), RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center
            ) {
                SFIcon("book.closed.fill", tone, 18.dp)
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text("营养指导建议", style = tgBody(15, Semibold), color = ArchivePalette.ink)
                Text("为什么这样吃、怎么搭配、注意什么", style = tgBody(12), color = ArchivePalette.secondary)
            }
            SFIcon("chevron.down", TG.inkSoft, 14.dp, Modifier.rotate(rotation))
        }
        // The body is composed only while expanded, so guide lines and gene hints cost nothing
        // while the card is collapsed.
        AnimatedVisibility(visible = expanded) {
            Column(
                modifier = Modifier.padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // One paragraph per guide entry; an empty guide leaves only the gene hints, or
                // nothing.
                plan.guide.forEach { line ->
                    Text(line, style = tgBody(14).copy(lineHeight = 22.sp), color = ArchivePalette.ink)
                }
                // The heading is shown only with at least one item, so a missing report, a missing
                // nutrition section or an empty one never leaves a heading alone.
                if (section != null && section.items.isNotEmpty()) {
                    Text(
                        "基因营养提示",
                        style = tgBody(13, Semibold),
                        color = tone,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                    section.items.forEach { item ->
                        Column(verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
                            Text(item.title, style = tgBody(14, Semibold), color = ArchivePalette.ink)
                            Text(item.why, style = tgBody(13).copy(lineHeight = 19.sp), color = ArchivePalette.secondary)
                        }
                    }
                }
            }
        }
    }
}
