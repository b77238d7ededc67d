package cn.mellatec.health.today

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.mellatec.health.data.FitnessPlan
import cn.mellatec.health.data.FitnessSchedule
import cn.mellatec.health.data.Workout
import cn.mellatec.health.fitness.SessionCheckRow
import cn.mellatec.health.ui.CardBox
import cn.mellatec.health.ui.GeneHealthArea
import cn.mellatec.health.ui.LocalNav
import cn.mellatec.health.ui.RowDivider
import cn.mellatec.health.ui.SectionHeader
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.softShadow
import cn.mellatec.health.ui.tap
import cn.mellatec.health.ui.tgBody
import cn.mellatec.health.ui.tgTitle
import cn.mellatec.health.ui.Medium
import cn.mellatec.health.ui.SFIcon

@Composable
private fun FitnessSection(plan: FitnessPlan, workouts: List<Workout>, modifier: Modifier) {
    val nav = LocalNav.current
    // Progress is computed once and shared by the header, the bar and the suggestion.
    val p = FitnessSchedule.progress(plan, workouts)
    val todaySess = FitnessSchedule.todaySessions(plan)
    val c = GeneHealthArea.fitness.color

    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionHeader(if (plan.isDaily) "今日运动" else "本周运动") {
            Row(modifier = Modifier.tap { nav.push { PlanView() } }, verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (plan.isDaily) "本周 ${p.minutes}/${p.minutesTarget} 分钟" else "查看计划",
                    color = TG.inkSoft,
                    style = tgBody(12, Medium),
                )
                SFIcon("chevron.right", TG.inkSoft, 12.dp)
            }
        }

        if (plan.isDaily) {
            // Daily plan: list today's sessions.
            if (todaySess.isEmpty()) {
                // An empty session list shows the rest-day hint instead of an empty card.
                CardBox(content = {
                    GHEmptyHint(
                        art = GHEmptyArt.rest,
                        title = "今天是休息日",
                    )
                })
            } else {
                CardBox {
                    todaySess.forEachIndexed { i, sess ->
                        if (i > 0) RowDivider(66.dp)
                        SessionCheckRow(sess, workouts)
                    }
                }
            }
        } else {
            Column(
                Modifier.fillMaxWidth()
                    .softShadow(RoundedCornerShape(14.dp), 0.7f)
                    .background(Color.White, RoundedCornerShape(14.dp))
                    .tap { nav.push { PlanView() } }
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("${p.minutes}", color = TG.ink, style = tgTitle(26))
                    // With Alignment.Bottom, the 4.dp bottom padding lifts this smaller text
                    // toward the baseline of the larger number.
                    Text("/ ${p.minutesTarget} 分钟", modifier = Modifier.padding(bottom = 4.dp),
                        color = TG.inkMed, style = tgBody(13))
                    // The weighted spacer pushes the strength count to the right edge.
                    Spacer(Modifier.weight(1f))
                    // With a strength target of 0 the strength count is hidden, not shown as
                    // "0/0".
                    if (p.strengthTarget > 0) {
                        Text("力量 ${p.strength}/${p.strengthTarget} 次",
                            modifier = Modifier.padding(bottom = 4.dp),
                            color = TG.inkMed, style = tgBody(13, Medium))
                    }
                }
                Box(
                    Modifier.fillMaxWidth().height(8.dp)
                        .background(c.copy(alpha = 0.12f), CircleShape),
                ) {
                    // The fill width is p.fraction of the track's width, so the bar's length
                    // follows progress while the track always spans the card.
                    Box(Modifier.fillMaxHeight().fillMaxWidth(p.fraction.toFloat())
                        .background(c, CircleShape))
                }
                Text(FitnessSchedule.suggestion(plan, p), color = TG.inkMed, style = tgBody(13)
                    .copy(lineHeight = 19.sp))
            }
        }
    }
}
