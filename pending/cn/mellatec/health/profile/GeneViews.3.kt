package cn.mellatec.health.profile

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.mellatec.health.ai.GeneGuidance
import cn.mellatec.health.ai.GeneReportData
import cn.mellatec.health.ui.ArchivePalette
import cn.mellatec.health.ui.GeneHealthArea
import cn.mellatec.health.ui.LocalNav
import cn.mellatec.health.ui.RowDivider
import cn.mellatec.health.ui.SFIcon
import cn.mellatec.health.ui.Screen
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.archiveCard
import cn.mellatec.health.ui.Semibold
import cn.mellatec.health.ui.tap
import cn.mellatec.health.ui.tgBody
import cn.mellatec.health.ui.tgTitle

// ====================================================================
// MARK: - 健康指导部分详情页
// ====================================================================

@Composable
fun GeneGuidanceDetailView(
    area: GeneHealthArea,
    guide: GeneGuidance.Section,
    report: GeneReportData,
) {
    val nav = LocalNav.current

    // Holds the ids of expanded items. Ids must be unique within guide.items, or items sharing an
    // id open and close together. Plain remember loses this on configuration change, so every item
    // starts collapsed again.
    val expanded = remember { mutableStateListOf<String>() }

    Screen(title = area.title, contentPadding = PaddingValues(18.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SFIcon(area.icon, size = 28.dp, tint = area.color)
                Text(area.title, style = tgTitle(28), color = area.color)
            }
            Text(guide.summary, style = tgBody(15).copy(lineHeight = 22.sp), color = ArchivePalette.secondary)

            // Only nutrition and medication get a notice. Every other area shows none.
            if (area == GeneHealthArea.nutrition) {
                Text(
                    "优先从食物中保证摄入。基因倾向不代表已经缺乏，是否需要补充剂还要结合饮食与检查。",
                    style = tgBody(13),
                    modifier = Modifier.fillMaxWidth()
                        .background(area.color.copy(alpha = 0.1f), RoundedCornerShape(14.dp))
                        .padding(14.dp),
                    color = ArchivePalette.ink
                )
            }
            if (area == GeneHealthArea.medication) {
                Text(
                    "用药前向医生或药师提供检测结果，由专业人员结合实际用药评估。不要自行启停药或改变剂量。",
                    style = tgBody(13),
                    modifier = Modifier.fillMaxWidth()
                        .background(area.color.copy(alpha = 0.1f), RoundedCornerShape(14.dp))
                        .padding(14.dp),
                    color = ArchivePalette.secondary
                )
            }

            for (item in guide.items) {
                Column(
                    modifier = Modifier.fillMaxWidth().archiveCard().padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    Text(item.title, style = tgTitle(21), color = ArchivePalette.ink)

                    // 解释
                    Text(item.why, style = tgBody(14).copy(lineHeight = detailLineHeight), color = ArchivePalette.secondary)

                    // The foods heading and list appear only when there is at least one food.
                    if (item.foods.isNotEmpty()) {
                        Text("适合你的食物选择", style = tgBody(14, Semibold), color = area.color)
                        for (food in item.foods) {
                            Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                                SFIcon("leaf", size = 16.dp, tint = area.color)
                                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                                    Text(food.name, style = tgBody(14, Semibold), color = TG.ink)
                                    Text(food.reason, style = tgBody(13), color = ArchivePalette.secondary)
                                }
                            }
                        }
                    }

                    // This heading shows even when actions is empty, unlike the foods heading
                    // above it.
                    Text("可以这样做", style = tgBody(14, Semibold), color = area.color)

                    // The index is zero-based and the badge is one-based, so the third action
                    // shows "3".
                    for ((i, s) in item.actions.withIndex()) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            Box(
                                Modifier.size(22.dp).background(area.color.copy(alpha = 0.10f), CircleShape),
                                contentAlignment = Alignment.Center,
                            ) { Text("${i + 1}", style = tgBody(12, Semibold), color = area.color) }
                            Text(s, style = tgBody(14).copy(lineHeight = 19.sp), color = ArchivePalette.secondary)
                        }
                    }

                    // An empty caution string leaves no blank text row in the card.
                    if (item.caution.isNotEmpty()) {
                        Text(item.caution, style = tgBody(12).copy(lineHeight = 17.sp), color = ArchivePalette.secondary)
                    }

                    // 展开查看分析依据
                    RowDivider()
                    // Read during composition so that a change to expanded recomposes this card.
                    val isOpen = expanded.contains(item.id)
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth().tap {
                            // Toggles by id. An id is added only when absent, so the list never
                            // holds it twice. The snapshot list change recomposes this screen, and
                            // isOpen and the chevron are read again.
                            if (isOpen) expanded.remove(item.id) else expanded.add(item.id)
                        },
                    ) {
                        Text("查看分析依据", style = tgBody(13), color = TG.ink, modifier = Modifier.weight(1f))
                        SFIcon(
                            if (isOpen) "chevron.down" else "chevron.right",
                            size = 14.dp, tint = area.color,
                        )
                    }
                    // ItemDetail is composed only while this item is open.
                    AnimatedVisibility(visible = isOpen) {
                        ItemDetail(report, item, nav, area)
                    }
                }
            }
            Text("初步健康指导 · 可展开每项建议查看报告、问卷或用户输入依据", style = tgBody(12), color = ArchivePalette.secondary)
        }
    }
}

/**
 * Line height for each item's why text.
 */
private val detailLineHeight = 20.sp
