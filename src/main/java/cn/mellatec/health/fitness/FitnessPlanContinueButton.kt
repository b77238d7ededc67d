package cn.mellatec.health.fitness

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import cn.mellatec.health.data.Prefs
import cn.mellatec.health.ui.MedPrimaryButton

/**
 * Null entries mean unanswered. Both flags go into Prefs before the stage changes to request, so
 * the screening outcome is recorded first.
 */
@Composable
internal fun ColumnScope.FitnessPlanContinueButton(
    answers: SnapshotStateList<Boolean?>,
    stageState: MutableState<PlanStage>,
) {
    // Enabled once every screening question has an answer; any "yes" switches to the gentle plan.
    MedPrimaryButton("继续", enabled = answers.all { it != null }, onClick = {
        Prefs.setBool("tg.fit.screened", true)
        Prefs.setBool("tg.fit.gentle", answers.any { it == true })
        stageState.value = PlanStage.request
    })
}
