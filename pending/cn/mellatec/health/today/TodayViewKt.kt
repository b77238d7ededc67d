package cn.mellatec.health.today

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.mellatec.health.data.DietScore
import cn.mellatec.health.data.HealthLog
import cn.mellatec.health.data.MedDoseLog
import cn.mellatec.health.data.Medication
import cn.mellatec.health.data.NutritionPlan
import cn.mellatec.health.ui.GeneHealthArea
import cn.mellatec.health.ui.LocalNav
import cn.mellatec.health.ui.ScoreRing
import cn.mellatec.health.ui.SFIcon
import cn.mellatec.health.ui.SectionHeader
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.Medium
import cn.mellatec.health.ui.softShadow
import cn.mellatec.health.ui.tap
import cn.mellatec.health.ui.tgBody

private fun todayRecordValue(state: MutableState<HealthLog>): HealthLog = state.value

@Composable
private fun DietSection(
    plan: NutritionPlan,
    healthLogs: List<HealthLog>,
    medications: List<Medication>,
    medDoseLogs: List<MedDoseLog>,
    modifier: Modifier,
    onClick: () -> Unit
) {
    val nav = LocalNav.current
    // The day score is recomputed from all four lists on every recomposition.
    val day = DietScore.day(plan, healthLogs, medications, medDoseLogs)
    val color = GeneHealthArea.nutrition.color

    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionHeader("今日饮食") {
            // The header link opens the meal list, which is separate from the card's own onClick.
            Row(Modifier.tap { nav.push { MealLogView() } }, verticalAlignment = Alignment.CenterVertically) {
                Text("饮食清单", color = TG.inkSoft, style = tgBody(12, Medium))
                SFIcon("chevron.right", TG.inkSoft, 12.dp)
            }
        }

        // Modifier order matters: the shadow and white rounded background are drawn before the
        // tap, and padding comes last, so the whole card including its 14dp inset is tappable.
        Row(
            Modifier.fillMaxWidth().softShadow(RoundedCornerShape(14.dp), 0.7f)
                .background(Color.White, RoundedCornerShape(14.dp)).tap(onClick = onClick)
                .padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ScoreRing(day.score, color, 58.dp)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // With no records for the day, nextTip is replaced by a prompt to start logging.
                val tip = if (day.hasRecords) day.nextTip else "记一下今天吃了什么，吃到推荐食物会加分"
                Text(tip, color = TG.ink, style = tgBody(14).copy(lineHeight = 20.sp))
                // The names line only appears when something was eaten or taken, so no blank row
                // is left.
                if (day.moreEaten.isNotEmpty() || day.supplementsTaken.isNotEmpty()) {
                    // Recommended foods show as emoji plus name and supplements get a pill prefix,
                    // joined by two spaces, e.g. "🥦西兰花  💊鱼油"; maxLines = 1 cuts off a longer list.
                    val names = (day.moreEaten.map { it.emoji + it.name } + day.supplementsTaken.map { "💊$it" }).joinToString("  ")
                    Text(names, color = TG.inkMed, maxLines = 1, style = tgBody(12))
                }
            }
            SFIcon("plus.circle.fill", color, 26.dp)
        }
    }
}
