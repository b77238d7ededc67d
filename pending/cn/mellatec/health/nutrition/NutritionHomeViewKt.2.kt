package cn.mellatec.health.nutrition

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.mellatec.health.data.DietDay
import cn.mellatec.health.data.DietScore
import cn.mellatec.health.data.Medication
import cn.mellatec.health.data.NutrientItem
import cn.mellatec.health.data.NutritionPlan
import cn.mellatec.health.data.isSupplement
import cn.mellatec.health.ui.ArchivePalette
import cn.mellatec.health.ui.MedPalette
import cn.mellatec.health.ui.SFIcon
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.archiveCard
import cn.mellatec.health.ui.Bold
import cn.mellatec.health.ui.Medium
import cn.mellatec.health.ui.Semibold
import cn.mellatec.health.ui.tap
import cn.mellatec.health.ui.tgBody
import cn.mellatec.health.ui.tgTitle

// Nutrient section of the nutrition home view: a title row, one card per nutrient with its
// coverage, reason, foods and supplement status, and a footer note.
@Composable
private fun NutrientSection(
    plan: NutritionPlan,
    day: DietDay,
    medications: List<Medication>,
    onAddSupplements: (NutrientItem) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = "重点营养素",
                style = tgTitle(18),
                color = ArchivePalette.ink
            )
            // The row aligns children to the bottom. The 2dp bottom padding lifts the smaller
            // subtitle slightly against the larger title.
            Text(
                text = "首选从食物获取",
                style = tgBody(12),
                color = ArchivePalette.secondary,
                modifier = Modifier.padding(bottom = 2.dp)
            )
        }
        // Supplements are searched once per nutrient on every recomposition, so the cost grows
        // with nutrients times medications.
        for (nutrient in plan.nutrients) {
            // Coverage is an exact string lookup of the nutrient name in the day's covered set.
            // Unlike the supplement match below, no normalization is applied, so the names must
            // match exactly.
            val isCovered = day.nutrientsCovered.contains(nutrient.name)
            // First active supplement whose normalized name contains the nutrient's normalized name
            val match = medications.firstOrNull { supp ->
                supp.isSupplement && !supp.archived && DietScore.normalize(supp.name).contains(DietScore.normalize(nutrient.name))
            }
            Column(
                modifier = Modifier.fillMaxWidth().archiveCard(radius = 18.dp).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text(
                        text = nutrient.name,
                        style = tgBody(16, Bold),
                        color = ArchivePalette.ink
                    )
                    // The covered badge appears only for nutrients found in today's covered set.
                    // Otherwise the name stands alone.
                    if (isCovered) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(3.dp)
                        ) {
                            SFIcon(
                                name = "checkmark.circle.fill",
                                tint = getTone(),
                                size = 12.dp
                            )
                            Text(
                                text = "今天已覆盖",
                                color = getTone(),
                                style = tgBody(11, Semibold)
                            )
                        }
                    }
                }
                // Empty reason, foods and supplement note are skipped entirely, so a sparse
                // nutrient produces a shorter card without blank spaced rows.
                if (nutrient.reason.isNotEmpty()) {
                    Text(
                        text = nutrient.reason,
                        style = tgBody(13).copy(lineHeight = 19.sp),
                        color = ArchivePalette.secondary
                    )
                }
                if (nutrient.foods.isNotEmpty()) {
                    Text(
                        text = "食物：${nutrient.foods.joinToString("、")}",
                        style = tgBody(14),
                        color = ArchivePalette.ink
                    )
                }
                if (nutrient.supplementNote.isNotEmpty()) {
                    Text(
                        text = nutrient.supplementNote,
                        style = tgBody(12),
                        color = ArchivePalette.secondary
                    )
                }
                // Each card shows either the cabinet entry or the add prompt, never both. When
                // several active supplements match, only the first in list order is named.
                if (match != null) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(5.dp)
                    ) {
                        SFIcon(
                            name = "cross.case.fill",
                            tint = MedPalette.tone,
                            size = 13.dp
                        )
                        Text(
                            text = "已在个人药箱：${match.name}",
                            color = MedPalette.tone,
                            style = tgBody(12, Medium)
                        )
                    }
                } else {
                    // No matching supplement yet: offer to add one to the personal medicine cabinet
                    Row(
                        modifier = Modifier.tap { onAddSupplements(nutrient) },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(5.dp)
                    ) {
                        SFIcon(
                            name = "plus.circle",
                            tint = ArchivePalette.accent,
                            size = 15.dp
                        )
                        Text(
                            text = "在吃${nutrient.name}补充剂？加入个人药箱",
                            color = ArchivePalette.accent,
                            style = tgBody(13, Semibold)
                        )
                    }
                }
            }
        }
        Text(
            text = "补充剂放在个人药箱里统一提醒和打卡，也方便检查与药物的相互作用；按时吃会计入饮食评分。",
            style = tgBody(11).copy(lineHeight = 15.sp),
            color = TG.inkSoft
        )
    }
}
