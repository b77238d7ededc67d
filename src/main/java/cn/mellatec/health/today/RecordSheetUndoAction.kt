/*
 * Adapts undo into a no-argument function value, passing the store and the parse-result,
 * created-dose, created-workout, skipped and open-panel states on every call.
 */
package cn.mellatec.health.today

import androidx.compose.runtime.MutableState

import cn.mellatec.health.ai.LogParseResult
import cn.mellatec.health.data.HealthLog
import cn.mellatec.health.data.LogKind
import cn.mellatec.health.data.MedDoseLog
import cn.mellatec.health.data.Store
import cn.mellatec.health.data.Workout

import kotlin.Pair

internal class RecordSheetUndoAction(
    private val db: Store,
    private val result: MutableState<LogParseResult?>,
    private val createdDoses: MutableState<List<MedDoseLog>>,
    private val createdWorkouts: MutableState<List<Workout>>,
    private val skipped: MutableState<List<Pair<HealthLog, Workout>>>,
    private val panel: MutableState<LogKind?>
) : () -> Unit {
    override fun invoke() {
        // The states are passed as MutableState holders rather than values, so undo sees their
        // contents at call time, not at construction.
        undo(
            db,
            result,
            createdDoses,
            createdWorkouts,
            skipped,
            panel
        )
    }
}
