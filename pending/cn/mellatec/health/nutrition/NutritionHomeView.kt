package cn.mellatec.health.nutrition

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cn.mellatec.health.data.DietScore
import cn.mellatec.health.data.LogKind
import cn.mellatec.health.data.NutrientItem
import cn.mellatec.health.data.query
import cn.mellatec.health.medicine.MedicineAddFlow
import cn.mellatec.health.today.RecordLaunch
import cn.mellatec.health.today.RecordSheet
import cn.mellatec.health.ui.ArchivePalette
import cn.mellatec.health.ui.BarText
import cn.mellatec.health.ui.MedPrimaryButton
import cn.mellatec.health.ui.Screen
import cn.mellatec.health.ui.SFIcon
import cn.mellatec.health.ui.tap
import cn.mellatec.health.ui.tgBody

// Nutrition guidance screen for the newest active plan, with the edit,
// meal-record and supplement sheets it can open.
@Composable
fun NutritionHomeView() {
    // Only active plans count, and the newest by creation wins. With none, plan is null: no edit
    // action, no bottom bar and the empty state.
    val plan = query { nutritionPlans.filter { it.active }.maxByOrNull { it.createdAt } }
    // Logs are kept newest first and meds oldest first; the same lists feed both the day score and
    // the cards.
    val logs = query { healthLogs.sortedByDescending { it.date } }
    val meds = query { this.meds.sortedBy { it.createdAt } }
    val doseLogs = query { this.doseLogs.toList() }
    // Called even when plan is null, so the score is computed every composition.
    val day = DietScore.day(plan, logs, meds, doseLogs)
    val showEdit = remember { mutableStateOf(false) }
    val recordState = remember { mutableStateOf<RecordLaunch?>(null) }
    val supplementItem = remember { mutableStateOf<NutrientItem?>(null) }
    Screen(
        "营养指导",
        dateBadge = true,
        background = ArchivePalette.background,
        trailing = plan?.let {
            {
                BarText("编辑", color = ArchivePalette.accent) {
                    showEdit.value = true
                }
            }
        },
        bottomBar = plan?.let {
            {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(ArchivePalette.background.copy(alpha = 0.96f))
                        .padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    MedPrimaryButton("记一餐", Modifier.weight(1f), sf = "fork.knife") {
                        recordState.value = RecordLaunch(LogKind.diet)
                    }
                    Box(
                        modifier = Modifier
                            .size(54.dp)
                            .background(Color.White, RoundedCornerShape(16.dp))
                            .border(1.dp, ArchivePalette.border, RoundedCornerShape(16.dp))
                            .tap { recordState.value = RecordLaunch(LogKind.diet, startVoice = true) },
                        contentAlignment = Alignment.Center
                    ) {
                        SFIcon("mic.fill", tint = ArchivePalette.accent, size = 22.dp)
                    }
                }
            }
        }
    ) {
        Column(
            modifier = Modifier.padding(top = 8.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp)
        ) {
            // The let block ends in Text, which returns Unit rather than null, so EmptyState shows
            // only when plan itself is null.
            plan?.let {
                ScoreCard(it, day, logs, meds, doseLogs)
                FoodSection("多吃", it.eatMore, day.moreEaten, false)
                FoodSection("少吃", it.eatLess, day.lessEaten, benefit = true)
                // Here `it` is the tapped NutrientItem, not the plan; setting it opens the
                // supplement flow below.
                NutrientSection(it, day, meds) { supplementItem.value = it }
                GuideSection(it)
                Text(
                    "饮食建议用于日常健康管理，不替代医生或营养师的诊疗意见。",
                    style = tgBody(12),
                    color = ArchivePalette.secondary
                )
            } ?: EmptyState()
        }
    }
    // The edit sheet needs a plan. If the plan disappears while showEdit is true, nothing shows,
    // but the flag stays set and the sheet reopens once a plan returns.
    plan?.let { current ->
        if (showEdit.value) {
            NutritionEditSheet(plan = current, dismiss = { showEdit.value = false })
        }
    }
    // A non-null launch keeps the record sheet open; dismiss clears it. The meal button and the
    // mic share it, and the mic differs only by startVoice.
    recordState.value?.let { launch ->
        RecordSheet(launch = launch, dismiss = { recordState.value = null })
    }
    supplementItem.value?.let { item ->
        MedicineAddFlow(emptyList(), item.name, "营养补充剂") {
            supplementItem.value = null
        }
    }
}
