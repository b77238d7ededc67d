package cn.mellatec.health.today

import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import cn.mellatec.health.ai.HealthLogService
import cn.mellatec.health.ai.LogParseResult
import cn.mellatec.health.ai.SpeechInput
import cn.mellatec.health.data.HealthLog
import cn.mellatec.health.data.HealthLogRules
import cn.mellatec.health.data.LogKind
import cn.mellatec.health.data.MedDoseLog
import cn.mellatec.health.data.MedSchedule
import cn.mellatec.health.data.Store
import cn.mellatec.health.data.Workout
import cn.mellatec.health.data.uuid
import cn.mellatec.health.notify.MedReminder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun textOf(state: MutableState<String>): String {
    return state.value
}


fun kindOf(state: MutableState<LogKind?>): LogKind? {
    return state.value
}


fun isSaving(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSaving(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}


fun parseResultOf(state: MutableState<LogParseResult?>): LogParseResult? {
    return state.value
}


fun dosesOf(state: MutableState<List<MedDoseLog>>): List<MedDoseLog> {
    return state.value
}


fun workoutsOf(state: MutableState<List<Workout>>): List<Workout> {
    return state.value
}


fun skippedOf(state: MutableState<List<Pair<HealthLog, Workout>>>): List<Pair<HealthLog, Workout>> {
    return state.value
}


private fun commit(
    store: Store,
    scope: CoroutineScope,
    doses: MutableState<List<MedDoseLog>>,
    workouts: MutableState<List<Workout>>,
    skipped: MutableState<List<Pair<HealthLog, Workout>>>,
    parse: MutableState<LogParseResult?>,
    sheet: SheetState,
    result: LogParseResult,
) {
    store.healthLogs.addAll(result.entries)
    // Only today's dose logs are passed, so check-in compares against doses already logged today.
    val todayLogs = store.doseLogs.filter { it.day == MedSchedule.dayKey() }
    setDoses(doses, HealthLogService.checkIn(result.entries, store.meds, todayLogs))
    val made = HealthLogService.makeWorkouts(result.entries, store.workouts.toList())
    setWorkouts(workouts, made.created)
    setSkipped(skipped, made.skipped)
    store.save()
    // Reminders are refreshed only when this commit checked in at least one dose.
    if (dosesOf(doses).isNotEmpty()) MedReminder.refresh()
    setParseResult(parse, result)
    // 有风险提示或结果较多时展开面板
    if (result.redFlag != null || result.entries.size + dosesOf(doses).size > 2) {
        // For example, two entries plus one checked-in dose gives 3, which is above 2 and expands
        // the sheet; two entries alone do not.
        scope.launch { sheet.expand() }
    }
}

/** 点胶囊 = 一键记录：给本批条目打上同一批次和来源，再提交 */
fun saveChip(
    store: Store,
    scope: CoroutineScope,
    doses: MutableState<List<MedDoseLog>>,
    workouts: MutableState<List<Workout>>,
    skipped: MutableState<List<Pair<HealthLog, Workout>>>,
    parse: MutableState<LogParseResult?>,
    sheet: SheetState,
    entries: List<HealthLog>,
) {
    val batch = uuid()
    entries.forEach {
        it.batch = batch
        // Undo reads this "chip" source to restore the chip's kind.
        it.source = "chip"
    }
    commit(
        store, scope, doses, workouts, skipped, parse, sheet,
        LogParseResult(entries, localReply(entries), HealthLogRules.redFlag("", entries)),
    )
}


fun submitText(
    input: SpeechInput,
    manager: FocusManager,
    scope: CoroutineScope,
    text: MutableState<String>,
    saving: MutableState<Boolean>,
    store: Store,
    doses: MutableState<List<MedDoseLog>>,
    workouts: MutableState<List<Workout>>,
    skipped: MutableState<List<Pair<HealthLog, Workout>>>,
    parse: MutableState<LogParseResult?>,
    sheet: SheetState,
    source: String,
) {
    if (input.recording) input.stop()
    val trimmed = textOf(text).trim()
    if (trimmed.isEmpty() || isSaving(saving)) return
    manager.clearFocus()
    // Set before launching, so a second submit returns at the guard above until parsing finishes.
    setSaving(saving, true)
    scope.launch {
        val result = HealthLogService.parse(
            trimmed, store.meds, uuid(), source,
        )
        setSaving(saving, false)
        commit(
            store, scope, doses, workouts, skipped, parse, sheet, result,
        )
    }
}


fun undo(
    store: Store,
    parse: MutableState<LogParseResult?>,
    doses: MutableState<List<MedDoseLog>>,
    workouts: MutableState<List<Workout>>,
    skipped: MutableState<List<Pair<HealthLog, Workout>>>,
    kindState: MutableState<LogKind?>,
) {
    // Only the most recently committed result can be undone; with none, nothing changes.
    val committed = parseResultOf(parse) ?: return
    store.healthLogs.removeAll(committed.entries.toSet())
    store.doseLogs.removeAll(dosesOf(doses).toSet())
    store.workouts.removeAll(workoutsOf(workouts).toSet())
    setWorkouts(workouts, emptyList())
    setSkipped(skipped, emptyList())
    store.save()
    // Checked before the dose list is cleared below; swapping the two lines would skip the
    // reminder refresh after undoing check-ins.
    if (dosesOf(doses).isNotEmpty()) MedReminder.refresh()
    setDoses(doses, emptyList())
    setParseResult(parse, null)
    // 撤销胶囊记录时恢复该条目对应的类别，否则清空类别
    val wasChip = committed.entries.firstOrNull()?.source == "chip"
    // The kind is null when no LogKind name matches the first entry's kind.
    setKind(
        kindState,
        if (wasChip) LogKind.entries.firstOrNull { it.name == committed.entries.first().kind }
        else null,
    )
}

private fun isBusy(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setBusy(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}
