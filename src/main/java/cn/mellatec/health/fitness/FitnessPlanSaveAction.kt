/*
 * Wraps the plan-saving arguments in a callable object, so a caller can pass saving around as a
 * plain () -> Unit.
 */
package cn.mellatec.health.fitness

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import cn.mellatec.health.data.FitnessPlan
import cn.mellatec.health.data.PlanSession

/**
 * Stores the state holders themselves rather than copies of their values, so each invoke hands
 * savePlanDraft the current holders.
 */
internal class FitnessPlanSaveAction(
    private val existing: FitnessPlan?,
    private val sessions: SnapshotStateList<PlanSession>,
    private val onDismiss: () -> Unit,
    private val draftState: MutableState<FitnessPlan?>,
    private val modeState: MutableState<String>,
    private val titleState: MutableState<String>,
    private val weeklyMinutesState: MutableIntState,
    private val strengthTimesState: MutableIntState,
) : () -> Unit {
    /**
     * Each call forwards all eight fields by name, and a null existing is passed through
     * unchanged.
     */
    override fun invoke() = savePlanDraft(
        existing = existing,
        sessions = sessions,
        onDismiss = onDismiss,
        draftState = draftState,
        modeState = modeState,
        titleState = titleState,
        weeklyMinutesState = weeklyMinutesState,
        strengthTimesState = strengthTimesState,
    )
}
