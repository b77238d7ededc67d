/*
 * Shows the sheet's primary button and labels it for starting a new plan or saving an edited one.
 * The button is enabled only when at least one session exists and, in "daily" mode, at least one
 * session has weekdays chosen. Tapping it runs a FitnessPlanSaveAction built from the same state
 * holders.
 */
package cn.mellatec.health.fitness

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import cn.mellatec.health.data.FitnessPlan
import cn.mellatec.health.data.PlanSession
import cn.mellatec.health.ui.MedPrimaryButton

internal object PlanSubmitButton {
    @Composable
    operator fun invoke(columnScope: ColumnScope, existing: FitnessPlan?, sessions: SnapshotStateList<PlanSession>, mode: MutableState<String>, onDismiss: () -> Unit, draft: MutableState<FitnessPlan?>, title: MutableState<String>, weeklyMinutes: MutableIntState, strengthTimes: MutableIntState) {
        // A null existing plan means this is a first-time plan, so the label is "开始执行", meaning
        // start; otherwise it is "保存计划".
        val label: String = if (existing == null) "开始执行" else "保存计划"
        // 按天模式下至少要有一个训练安排选了星期
        val enabled: Boolean = sessions.isNotEmpty() && (mode.value != "daily" || sessions.any { it.weekdays.isNotEmpty()
        })
        // State holders go in rather than their values, so FitnessPlanSaveAction can read whatever is
        // current when tapped.
        MedPrimaryButton(title = label, enabled = enabled, onClick = FitnessPlanSaveAction(existing, sessions, onDismiss, draft, mode, title, weeklyMinutes, strengthTimes))
    }
}
