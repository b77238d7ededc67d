package cn.mellatec.health.nutrition

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.mellatec.health.data.DietDay
import cn.mellatec.health.data.DietScore
import cn.mellatec.health.data.HealthLog
import cn.mellatec.health.data.MedDoseLog
import cn.mellatec.health.data.Medication
import cn.mellatec.health.data.NutritionPlan
import cn.mellatec.health.ui.ArchivePalette
import cn.mellatec.health.ui.GeneHealthArea
import cn.mellatec.health.ui.SFIcon
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.DietTags
import cn.mellatec.health.ui.ScoreRing
import cn.mellatec.health.ui.WeekBars
import cn.mellatec.health.ui.archiveCard
import cn.mellatec.health.ui.Semibold
import cn.mellatec.health.ui.tgBody
import java.time.LocalDate

private val tone: Color
    get() = GeneHealthArea.nutrition.color

// The score card that summarises the day's diet, with its ring, weekly bars,
// food tags and the scoring note.
@Composable
private fun ScoreCard(
    plan: NutritionPlan,
    day: DietDay,
    healthLogs: List<HealthLog>,
    medications: List<Medication>,
    medDoseLogs: List<MedDoseLog>,
) {
    // Index 6 comes first, so the list runs oldest to newest and its seventh, last entry is today.
    // LocalDate.now() is read once per day on every recomposition, so the window moves forward at
    // midnight.
    val weekScores = (6 downTo 0).map { back ->
        DietScore.day(
            plan,
            healthLogs,
            medications,
            medDoseLogs,
            LocalDate.now().minusDays(back.toLong()),
        ).score
    }
    Column(
        modifier = Modifier.fillMaxWidth().archiveCard(radius = 22.dp).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            ScoreRing(day.score, tone, diameter = 72.dp)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("今日饮食", color = ArchivePalette.secondary, style = tgBody(13, Semibold))
                // Without records there is no tip worth showing, so a prompt to log food replaces
                // it.
                Text(
                    if (day.hasRecords) day.nextTip else "还没记录今天吃了什么",
                    color = ArchivePalette.ink,
                    style = tgBody(14).copy(lineHeight = 20.sp),
                )
            }
            WeekBars(weekScores, tone, Modifier.width(74.dp))
        }
        // Foods come before supplements in one tag list. Supplements get a pill prefix since they
        // are plain strings with no emoji of their own.
        if (day.moreEaten.isNotEmpty() || day.supplementsTaken.isNotEmpty()) {
            DietTags(
                day.moreEaten.map { "${it.emoji} ${it.name}" } + day.supplementsTaken.map { "💊 $it" },
                tone,
            )
        }
        // The row is left out entirely when nothing from the eat-less list was eaten.
        if (day.lessEaten.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                SFIcon("info.circle", ArchivePalette.secondary, 13.dp)
                Text(
                    "今天吃了${day.lessEaten.joinToString("、") { it.name }}，下一顿少一点就好",
                    color = ArchivePalette.secondary,
                    style = tgBody(12),
                )
            }
        }
        // This text is fixed and not derived from DietScore, so any change to the scoring has to
        // be copied here by hand.
        Text(
            "怎么计分：吃到「多吃」里的一种 +15，覆盖一种重点营养素 +10，按时吃营养补充剂 +10，满分 100。",
            color = TG.inkSoft,
            style = tgBody(11).copy(lineHeight = 15.sp),
        )
    }
}
