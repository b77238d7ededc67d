/*
 * Adapts saveChip into a function value that takes a list of health logs, for callers expecting
 * (List<HealthLog>) -> Unit. Every invoke forwards the store, the scope, the four mutable states
 * and the sheet state in constructor order, then the logs. The opt-in covers SheetState, an
 * experimental Material 3 type.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package cn.mellatec.health.today

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState

import cn.mellatec.health.ai.LogParseResult
import cn.mellatec.health.data.HealthLog
import cn.mellatec.health.data.MedDoseLog
import cn.mellatec.health.data.Store
import cn.mellatec.health.data.Workout

import kotlin.Pair

import kotlinx.coroutines.CoroutineScope

internal class RecordSheetSaveChipAction(
    private val db: Store,
    private val scope: CoroutineScope,
    private val createdDoses: MutableState<List<MedDoseLog>>,
    private val createdWorkouts: MutableState<List<Workout>>,
    private val skipped: MutableState<List<Pair<HealthLog, Workout>>>,
    private val result: MutableState<LogParseResult?>,
    private val state: SheetState
) : (List<HealthLog>) -> Unit {
    override fun invoke(logs: List<HealthLog>) {
        // Argument order must match saveChip's parameters.
        saveChip(
            db,
            scope,
            createdDoses,
            createdWorkouts,
            skipped,
            result,
            state,
            logs
        )
    }
}
