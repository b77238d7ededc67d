/*
 * Builds the quick health-record UI: a modal bottom sheet (RecordSheet), two PanelView variants
 * that turn taps and typed numbers into HealthLog lists, a result view, and the save and undo
 * helpers behind them. RecordSheet owns every piece of sheet state as a MutableState holder and
 * passes those holders to submitText, saveChip, commit and undo, which change them in place. Typed
 * or spoken text goes through submitText to HealthLogService.parse. Chip taps go through saveChip
 * with a locally built reply. Both paths end in commit, which writes entries, dose check-ins and
 * workouts to the Store and keeps the result that undo later reverses. The small composables lower
 * down (cards, toggles, fields, chips, rows) are shared by the panels and ResultView.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package cn.mellatec.health.today

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import cn.mellatec.health.ai.LogParseResult
import cn.mellatec.health.ai.SpeechInput
import cn.mellatec.health.data.HealthLog
import cn.mellatec.health.data.MedDoseLog
import cn.mellatec.health.data.MedSchedule
import cn.mellatec.health.data.Medication
import cn.mellatec.health.data.Store
import cn.mellatec.health.data.Workout
import cn.mellatec.health.data.query
import cn.mellatec.health.ui.ArchivePalette
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.LocalTime
import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import cn.mellatec.health.ai.HealthLogService
import cn.mellatec.health.data.HealthLogRules
import cn.mellatec.health.data.LogKind
import cn.mellatec.health.data.uuid
import cn.mellatec.health.notify.MedReminder
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cn.mellatec.health.data.FitActivity
import cn.mellatec.health.data.FitIntensity
import cn.mellatec.health.data.NutritionPlan
import cn.mellatec.health.medicine.TodayDoseList
import cn.mellatec.health.ui.SFIcon
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.Semibold
import cn.mellatec.health.ui.tgBody
import cn.mellatec.health.ui.tgTitle
import cn.mellatec.health.ui.tap
import cn.mellatec.health.ui.focusOnTap
import cn.mellatec.health.ui.MedPrimaryButton
import cn.mellatec.health.ui.SegmentedPicker
import cn.mellatec.health.ui.TGStepper
import kotlin.math.max
import kotlin.math.min
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.shape.CircleShape
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.platform.LocalContext
import cn.mellatec.health.ai.sourceLabel
import cn.mellatec.health.data.DietScore
import cn.mellatec.health.ui.GeneHealthArea
import cn.mellatec.health.ui.RowDivider
import cn.mellatec.health.ui.SoftButton
import cn.mellatec.health.ui.ZhenAvatar
import cn.mellatec.health.ui.Bold
import cn.mellatec.health.ui.Medium
import cn.mellatec.health.data.flagColor
import cn.mellatec.health.data.logKind
import cn.mellatec.health.medicine.hmOf

/**
 * Symptom choices used by both PanelView variants. The overlay variant also uses this list's order
 * to sort the symptom logs it saves, so reordering it changes the save order there.
 */
private val symptomOptions = listOf("头痛", "头晕", "乏力", "失眠", "胃不适", "咳嗽", "发烧", "心慌", "腰背痛", "关节痛")
/**
 * Activity chips for the overlay's exercise card. The card's default selection, 跑步, is in this
 * list, so one chip starts highlighted; removing it would leave none highlighted until the user
 * taps one.
 */
private val exerciseTypes = listOf("快走", "跑步", "骑车", "游泳", "力量训练", "瑜伽", "跳绳", "太极")
/**
 * Food chips for the overlay's diet card. The picked names are joined with any free-text items
 * into a single diet log.
 */
private val dietChip = listOf("米饭", "面条", "馒头", "粥", "鸡蛋", "牛奶", "青菜", "水果", "肉", "鱼", "豆腐", "坚果")

/// 餐次缺省：按当前时间

private fun defaultMeal(): String {
    // Uses the device's local clock hour. Hours 4–9 map to 早餐, 10–14 to 午餐 and 17–20 to 晚餐. Every
    // other hour, including 15–16 and 21–3, maps to 加餐; for example 15:30 gives hour 15 and so 加餐.
    val h = LocalTime.now().hour
    return when { h in 4..9 -> "早餐"; h in 10..14 -> "午餐"; h in 17..20 -> "晚餐"; else -> "加餐" }
}

/**
 * Hosts the record sheet. It reads medications, the active nutrition plan and today's dose logs
 * from the store, keeps input, parse result and created records in remembered state, and connects
 * speech input to automatic submission.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun RecordSheet(launch: RecordLaunch, onDismiss: () -> Unit) {
    // The same Store instance is passed to submitText, commit and undo, so every write from this
    // sheet goes to it.
    val store = Store.shared
    val allMeds = query { meds.sortedWith(RecordSheetMedicationComparator()) }
    // Among the plans marked active, picks the one with the greatest createdAt. With no active
    // plan it is null, and ResultView then shows the hint to create a diet list instead of scoring
    // foods.
    val activePlan = query { nutritionPlans.filter { p -> p.active }.maxByOrNull { p -> p.createdAt } }
    // Only dose logs whose day matches today's dayKey go to the medication panel.
    val logs = query { doseLogs.filter { log -> log.day == MedSchedule.dayKey() } }

    // These holders are created once for the sheet's composition and passed by reference into the
    // helper functions below. That is why those helpers take MutableState parameters and read or
    // write .value through the small accessors.
    val text = remember { mutableStateOf("") }
    // Starts from the launch's kind. Undo may later set it to a chip entry's kind or clear it to
    // null.
    val kind = remember { mutableStateOf(launch.kind) }
    // Guards against double submission: submitText returns early while it is true, and clears it
    // only after the parse has returned.
    val saving = remember { mutableStateOf(false) }
    // Becomes non-null once something has been committed. Undo treats it as the record of what to
    // remove and resets it to null.
    val result = remember { mutableStateOf<LogParseResult?>(null) }
    val createdDoses = remember { mutableStateOf<List<MedDoseLog>>(emptyList()) }
    val createdWorkouts = remember { mutableStateOf<List<Workout>>(emptyList()) }
    // Each pair holds a newly logged HealthLog and the existing Workout that led
    // HealthLogService.makeWorkouts to skip creating a duplicate for it.
    val skipped = remember { mutableStateOf<List<Pair<HealthLog, Workout>>>(emptyList()) }

    // Its recording and transcript values drive the two effects below.
    val speech = remember { SpeechInput() }
    // Leaving the sheet stops a recording that is still running.
    DisposableEffect(Unit) { onDispose { speech.stop() } }
    // Scope tied to this composition: submitText launches the parse in it, and commit launches
    // sheet.expand in it.
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val focusRequester = remember { FocusRequester() }
    // With skipPartiallyExpanded set, the sheet has no half-height state, so it is either hidden
    // or fully expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Runs once when the sheet enters composition. A voice launch starts recording at once. A
    // launch without a preset kind focuses the text input after 350 ms instead. A launch that has
    // a kind and no voice does neither.
    LaunchedEffect(Unit) {
        if (launch.voice) speech.start()
        else if (launch.kind == null) {
            delay(350)
            // runCatching absorbs the IllegalStateException that requestFocus throws when the
            // requester is not yet attached to a focusable node.
            runCatching { focusRequester.requestFocus() }
        }
    }

    // Keeps the previous recording value, so the effect below can detect the moment recording
    // stops instead of reacting to every non-recording state.
    var wasRecording by remember { mutableStateOf(false) }
    // Fires on each change of speech.recording. Only a change from true to false with non-blank
    // text submits, and only for voice launches, tagged with the source "voice". A keyboard launch
    // that used the microphone leaves the text for the user to send.
    LaunchedEffect(speech.recording) {
        if (wasRecording && !speech.recording && text.value.isNotBlank()) {
            if (launch.voice) submitText(speech, focusManager, scope, text, saving, store, createdDoses, createdWorkouts, skipped, result, sheetState, "voice")
        }
        // Written after the check, so the next run compares against this run's value.
        wasRecording = speech.recording
    }
    // Copies each non-empty transcript into the text state, replacing what was there. An empty
    // transcript leaves typed text untouched.
    LaunchedEffect(speech.transcript) {
        if (speech.transcript.isNotEmpty()) text.value = speech.transcript
    }

    // Dismissing the sheet only calls onDismiss; anything already committed stays in the store.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = ArchivePalette.background,
        dragHandle = {
            // 小横条指示
            Box(modifier = Modifier.padding(top = 8.dp).width(36.dp).height(4.dp)
                .background(ArchivePalette.border, RoundedCornerShape(2.dp)))
        },
        // The content pads itself for the keyboard and the navigation bar.
        contentWindowInsets = { RecordSheetInsets() },
    ) {
        // RecordSheetContent receives every state holder and helper object, and its return value
        // is invoked with the sheet's ColumnScope as this.
        RecordSheetContent(onDismiss, result, allMeds, activePlan, logs, createdDoses, createdWorkouts, skipped,
            store, kind, text, saving, focusManager, scope, sheetState, speech, focusRequester)(this)
    }
}


/**
 * Plain readers, and private writers below, for the sheet's state holders. The helpers use these
 * instead of touching .value inline.
 */
fun textOf(state: MutableState<String>): String {
    return state.value
}


fun kindOf(state: MutableState<LogKind?>): LogKind? {
    return state.value
}

private fun setKind(state: MutableState<LogKind?>, kind: LogKind?) {
    state.value = kind
}


fun isSaving(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSaving(state: MutableState<Boolean>, saving: Boolean) {
    state.value = saving
}


fun parseResultOf(state: MutableState<LogParseResult?>): LogParseResult? {
    return state.value
}

private fun setParseResult(state: MutableState<LogParseResult?>, result: LogParseResult?) {
    state.value = result
}


/**
 * commit and undo read this again right after setting it, so those reads see the list just
 * written.
 */
fun dosesOf(state: MutableState<List<MedDoseLog>>): List<MedDoseLog> {
    return state.value
}

private fun setDoses(state: MutableState<List<MedDoseLog>>, list: List<MedDoseLog>) {
    state.value = list
}


fun workoutsOf(state: MutableState<List<Workout>>): List<Workout> {
    return state.value
}

private fun setWorkouts(state: MutableState<List<Workout>>, list: List<Workout>) {
    state.value = list
}


fun skippedOf(state: MutableState<List<Pair<HealthLog, Workout>>>): List<Pair<HealthLog, Workout>> {
    return state.value
}

private fun setSkipped(state: MutableState<List<Pair<HealthLog, Workout>>>, list: List<Pair<HealthLog, Workout>>) {
    state.value = list
}


/**
 * Persists a parse result and updates the sheet state in a fixed order. Entries are appended to
 * healthLogs. Today's dose logs are filtered before check-in so HealthLogService.checkIn sees only
 * the current day. Workouts are derived against a new list copied from store.workouts. Then a
 * single store.save covers all of it. The parse result is set last, so it becomes non-null only
 * after the store and the created lists are in place.
 */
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
    // MedSchedule.dayKey() is called without an argument here, the same way RecordSheet filters
    // the logs it shows in the medication panel.
    val todayLogs = store.doseLogs.filter { it.day == MedSchedule.dayKey() }
    setDoses(doses, HealthLogService.checkIn(result.entries, store.meds, todayLogs))
    // made.created becomes the new workouts list. made.skipped holds the duplicates that
    // ResultView offers to count anyway.
    val made = HealthLogService.makeWorkouts(result.entries, store.workouts.toList())
    setWorkouts(workouts, made.created)
    setSkipped(skipped, made.skipped)
    store.save()
    // MedReminder is refreshed only when at least one dose was checked in by this commit.
    if (dosesOf(doses).isNotEmpty()) MedReminder.refresh()
    setParseResult(parse, result)
    // 有风险提示或结果较多时展开面板
    if (result.redFlag != null || result.entries.size + dosesOf(doses).size > 2) {
        // The threshold counts entries plus checked-in doses. Two entries and one dose give 3 and
        // expand the sheet; two entries alone give 2 and do not. Any red flag expands it
        // regardless of the count.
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
    // One uuid is shared by every entry of this tap, so the whole batch carries the same id. The
    // source "chip" is what undo checks to restore the matching tab.
    val batch = uuid()
    entries.forEach {
        it.batch = batch
        it.source = "chip"
    }
    // Chip saves skip the parser. The reply comes from localReply, which looks only at the first
    // entry, and the red flag comes from HealthLogRules.redFlag with an empty text and the
    // entries.
    commit(
        store, scope, doses, workouts, skipped, parse, sheet,
        LogParseResult(entries, localReply(entries), HealthLogRules.redFlag("", entries)),
    )
}


/**
 * Sends the typed or transcribed text to the parser. Blank text, or a submit that is already in
 * flight, returns without any effect. Otherwise focus is cleared to hide the keyboard, saving is
 * set, and the parse runs in a coroutine whose result goes to commit.
 */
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
    // Recording is stopped before the text is read, so the submit works from the text as it stands
    // now.
    if (input.recording) input.stop()
    val trimmed = textOf(text).trim()
    // Whitespace-only text counts as empty after the trim.
    if (trimmed.isEmpty() || isSaving(saving)) return
    manager.clearFocus()
    setSaving(saving, true)
    scope.launch {
        // The parser receives the trimmed text, the current medications, a fresh batch uuid and
        // the source tag, for example "voice" from the recording effect in RecordSheet.
        val result = HealthLogService.parse(
            trimmed, store.meds, uuid(), source,
        )
        // Cleared before commit runs, so once the result appears the sheet is no longer marked as
        // saving.
        setSaving(saving, false)
        commit(
            store, scope, doses, workouts, skipped, parse, sheet, result,
        )
    }
}


/**
 * Reverses the last commit using the stored result. With no committed result it returns at once.
 * Otherwise the result's entries, and the doses and workouts it created, are removed from the
 * store by equality; the created and skipped lists are cleared; and the store is saved. Skipped
 * pairs refer to workouts that were already in the store before the commit, so those workouts are
 * not removed.
 */
fun undo(
    store: Store,
    parse: MutableState<LogParseResult?>,
    doses: MutableState<List<MedDoseLog>>,
    workouts: MutableState<List<Workout>>,
    skipped: MutableState<List<Pair<HealthLog, Workout>>>,
    kindState: MutableState<LogKind?>,
) {
    val committed = parseResultOf(parse) ?: return
    store.healthLogs.removeAll(committed.entries.toSet())
    store.doseLogs.removeAll(dosesOf(doses).toSet())
    store.workouts.removeAll(workoutsOf(workouts).toSet())
    setWorkouts(workouts, emptyList())
    setSkipped(skipped, emptyList())
    store.save()
    // Reads the dose list before setDoses clears it. Otherwise MedReminder would never be
    // refreshed after undoing a check-in.
    if (dosesOf(doses).isNotEmpty()) MedReminder.refresh()
    setDoses(doses, emptyList())
    setParseResult(parse, null)
    // 撤销胶囊记录时恢复该条目对应的类别，否则清空类别
    val wasChip = committed.entries.firstOrNull()?.source == "chip"
    // LogKind is matched by enum name against the first entry's kind string. For a chip entry of
    // kind "bp" this selects LogKind.bp. An unmatched string gives null, which is the same result
    // as undoing a typed submission.
    setKind(
        kindState,
        if (wasChip) LogKind.entries.firstOrNull { it.name == committed.entries.first().kind }
        else null,
    )
}

/** 关闭记录卡：清空打开的卡片及其输入 */
fun closeRecordCard(
    openCard: MutableState<String?>,
    state1: MutableState<Float>,
    state2: MutableState<String>,
    state3: MutableState<String>,
    state4: MutableState<String>,
    state5: MutableState<Float>,
) {
    // Clearing openCard hides the card. The five inputs go back to 0f or "", so a reopened card
    // starts empty.
    openCard.value = null
    state1.value = 0f; state2.value = ""; state3.value = ""; state4.value = ""; state5.value = 0f
}

/**
 * Same pattern as isSaving and setSaving, for a separate busy flag.
 */
private fun isBusy(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setBusy(state: MutableState<Boolean>, busy: Boolean) {
    state.value = busy
}

/** 各 tab 的记录面板。点「记下」后把结构化 HealthLog 交给 onSave。 */
@Composable
internal fun PanelView(
    kind: LogKind,
    meds: List<Medication>,
    doses: List<MedDoseLog>,
    plan: NutritionPlan?,
    onSave: (List<HealthLog>) -> Unit
) {
    // All input state is declared above the when, so it belongs to the panel instance and not to a
    // kind. Values typed under one tab are still there when the user switches back, as long as the
    // panel stays in composition.
    val sysText = remember { mutableStateOf("") }
    val diaText = remember { mutableStateOf("") }
    val glucoseText = remember { mutableStateOf("") }
    val fasting = remember { mutableStateOf(true) }
    val weightText = remember { mutableStateOf("") }
    // Starts at 7.0 hours and moves in 0.5-hour steps, held between 0 and 16 by the stepper below.
    val sleepHours = remember { mutableDoubleStateOf(7.0) }
    val sleepQuality = remember { mutableIntStateOf(1) }       // 0好/1一般/2差
    val symptoms = remember { mutableStateOf(setOf<String>()) }
    val severity = remember { mutableIntStateOf(1) }           // 1轻微/2明显/3严重
    // A tile is highlighted only when a FitActivity name equals this string exactly.
    val activity = remember { mutableStateOf("快走") }
    val fitMinutes = remember { mutableIntStateOf(30) }
    // Holds a FitIntensity entry name, because the picker below uses FitIntensity.entries names as
    // its values. The same string is passed to FitIntensity.of for the talk-test hint.
    val fitIntensity = remember { mutableStateOf("moderate") }
    // The default meal is computed once, when the panel first composes; it does not change as time
    // passes.
    val meal = remember { mutableStateOf(defaultMeal()) }
    val eatenText = remember { mutableStateOf("") }
    val eatenPicks = remember { mutableStateOf(setOf<String>()) }

    // The panel background is the current kind's colour at 6% alpha, so each tab gets its own
    // tint.
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(kind.color.copy(alpha = 0.06f), RoundedCornerShape(22.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        when (kind) {
            LogKind.bp -> {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Both pressure fields are integer fields without the decimal flag, so
                    // NumberField drops any dot typed into them.
                    NumberField("收缩压（高压）", sysText.value, Modifier.weight(1f)) { sysText.value = it }
                    Text("/", style = tgTitle(24, FontWeight.Normal), color = ArchivePalette.secondary)
                    NumberField("舒张压（低压）", diaText.value, Modifier.weight(1f)) { diaText.value = it }
                }
                Text("单位 mmHg", style = tgBody(12), color = ArchivePalette.secondary)
                val sysV = sysText.value.toDoubleOrNull(); val diaV = diaText.value.toDoubleOrNull()
                // Saves two separate logs, one per pressure, each with its reading as the fourth
                // argument and 0.0 as the fifth. The button stays disabled until both fields parse
                // as numbers.
                MedPrimaryButton("记下", enabled = sysV != null && diaV != null) {
                    onSave(listOf(
                        HealthLog("bp", "血压", "收缩压", sysV ?: 0.0, 0.0, "mmHg"),
                        HealthLog("bp", "血压", "舒张压", diaV ?: 0.0, 0.0, "mmHg")
                    ))
                }
            }
            LogKind.glucose -> {
                // The fasting toggle changes only the third argument of the saved log: 空腹血糖 or
                // 餐后血糖.
                SegmentedPicker(
                    options = listOf(true to "空腹", false to "餐后 / 随机"),
                    selected = fasting.value, onSelect = { fasting.value = it }
                )
                NumberField("血糖 mmol/L", glucoseText.value, decimal = true) { glucoseText.value = it }
                val v = glucoseText.value.toDoubleOrNull()
                MedPrimaryButton("记下", enabled = v != null) {
                    onSave(
                        listOf(
                            HealthLog(
                                "glucose", "血糖", if (fasting.value) "空腹血糖" else "餐后血糖", v ?: 0.0,
                                0.0, "mmol/L"
                            )
                        )
                    )
                }
            }
            LogKind.weight -> {
                NumberField("体重 kg", weightText.value, decimal = true) { weightText.value = it }
                val v = weightText.value.toDoubleOrNull()
                MedPrimaryButton("记下", enabled = v != null) { onSave(listOf(HealthLog("weight", "体重", "体重", v ?: 0.0, 0.0, "kg"))) }
            }
            LogKind.sleep -> {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Text("睡了", style = tgBody(15), color = ArchivePalette.ink)
                    // Hours are shown through HealthLogRules.fmt, so the display follows that
                    // formatter rather than the raw double.
                    Text(" ${HealthLogRules.fmt(sleepHours.value)} ", style = tgTitle(28, Semibold), color = TG.ink)
                    Text("小时", style = tgBody(15), color = ArchivePalette.ink)
                    Spacer(Modifier.weight(1f))
                    // Example: from 7.0, three taps on minus give 5.5. At 16.0 a tap on plus stays
                    // at 16.0, and at 0.0 a tap on minus stays at 0.0.
                    TGStepper(
                        onMinus = { sleepHours.value = max(0.0, sleepHours.value - 0.5) },
                        onPlus = { sleepHours.value = min(16.0, sleepHours.value + 0.5) }
                    )
                }
                SegmentedPicker(
                    options = listOf(0 to "睡得好", 1 to "一般", 2 to "睡得差"),
                    selected = sleepQuality.value, onSelect = { sleepQuality.value = it }
                )
                // Always enabled, because both the hours and the quality index (0–2, sent as the
                // fifth argument) always hold a value.
                MedPrimaryButton("记下") {
                    onSave(
                        listOf(HealthLog(
                            "sleep", "睡眠", "日常睡眠", sleepHours.value, sleepQuality.value.toDouble(),
                            "h"
                        ))
                    )
                }
            }
            LogKind.mood -> {
                Row(
                    Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(18.dp)).padding(vertical = 6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Tapping a face saves at once, with no confirm button. Index i maps to score
                    // i+1, so 😣 is 1 and 😄 is 5. The same score selects the label from
                    // HealthLogRules.moodLabel for both the log and the caption.
                    listOf("😣", "🙁", "😐", "🙂", "😄").forEachIndexed { i, emoji ->
                        Column(
                            Modifier.weight(1f).tap {
                                onSave(
                                    listOf(
                                        HealthLog(
                                            "mood", "心情", HealthLogRules.moodLabel((i + 1).toDouble()),
                                            (i + 1).toDouble()
                                        )
                                    )
                                )
                            }.padding(vertical = 10.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            Text(emoji, fontSize = 38.sp)
                            Text(HealthLogRules.moodLabel((i + 1).toDouble()), style = tgBody(12), color = ArchivePalette.secondary)
                        }
                    }
                }
            }
            LogKind.symptom -> {
                // Each tap adds or removes the symptom. The set keeps insertion order, so logs
                // come out in the order the symptoms were tapped.
                GridChips(symptomOptions, symptoms.value, LogKind.symptom.color) { o ->
                    symptoms.value = if (o in symptoms.value) symptoms.value - o else symptoms.value + o
                }
                SegmentedPicker(
                    options = listOf(1 to "轻微", 2 to "明显", 3 to "严重"),
                    selected = severity.value, onSelect = { severity.value = it }
                )
                // One log per picked symptom, each carrying the shared severity 1–3 as its value.
                MedPrimaryButton("记下", enabled = symptoms.value.isNotEmpty()) {
                    onSave(
                        symptoms.value.map { s ->
                            HealthLog(
                                "symptom", s, "症状等级", severity.value.toDouble()
                            )
                        }
                    )
                }
            }
            LogKind.med -> {
                // Dose slots come from MedSchedule.slots over the passed medications.
                val slots = MedSchedule.slots(meds)
                // Two empty cases: with no medications at all, the text points the user to the
                // medicine box; when medications exist but have no slot today, a shorter message
                // is shown.
                if (slots.isEmpty()) {
                    Text(
                        if (meds.isEmpty()) "药箱里还没有药。到「健康档案 → 个人药箱」添加后，就能在这里一键打卡。" else "今天没有需要按时吃的药。",
                        style = tgBody(14).copy(lineHeight = 20.sp), color = ArchivePalette.secondary
                    )
                } else {
                    Column(
                        modifier = Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(18.dp)).padding(vertical = 4.dp),
                        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
                    ) {
                        // TodayDoseList receives today's slots and the dose logs that RecordSheet
                        // already filtered to the current dayKey.
                        TodayDoseList(slots, doses)
                    }
                    Text("点一下就算吃过了，和健康计划里的今日用药同步。", style = tgBody(12), color = ArchivePalette.secondary)
                }
            }
            LogKind.diet -> {
                SegmentedPicker(
                    options = listOf("早餐", "午餐", "晚餐", "加餐").map { it to it },
                    selected = meal.value, onSelect = { meal.value = it }
                )
                // Plan chips appear only when an active plan has eatMore items. Chips are keyed by
                // food name and display emoji plus name through labels; minWidth 84 makes them
                // fewer per row than the default.
                if (plan != null && plan.eatMore.isNotEmpty()) {
                    Text("吃了清单里的这些？点一下", style = tgBody(12), color = ArchivePalette.secondary)
                    GridChips(
                        plan.eatMore.map { it.name }, eatenPicks.value, LogKind.diet.color,
                        labels = plan.eatMore.associate { it.name to "${it.emoji} ${it.name}" },
                        minWidth = 84
                    ) { n ->
                        eatenPicks.value = if (n in eatenPicks.value) eatenPicks.value - n else eatenPicks.value + n
                    }
                }
                // Remembered inside the diet branch, so the tappable white box and the text field
                // share one requester.
                val focus = remember { FocusRequester() }
                // 点整个白框都能把焦点交给输入框
                Box(
                    Modifier.fillMaxWidth()
                        .background(Color.White, RoundedCornerShape(14.dp))
                        .focusOnTap(focus)
                        .padding(12.dp)
                ) {
                    // The placeholder is drawn under the field only while the text is empty; a
                    // single space hides it.
                    if (eatenText.value.isEmpty()) {
                        Text("还吃了什么？比如：米饭、番茄炒蛋", style = tgBody(15), color = TG.inkFaint)
                    }
                    BasicTextField(
                        eatenText.value,
                        { eatenText.value = it },
                        modifier = Modifier.fillMaxWidth().focusRequester(focus),
                        textStyle = tgBody(15).copy(color = TG.ink),
                        maxLines = 3,
                        cursorBrush = SolidColor(TG.sage)
                    )
                }
                // Enabled when at least one plan chip is picked or the free text has
                // non-whitespace content.
                val picked = eatenPicks.value.isNotEmpty() || eatenText.value.isNotBlank()
                MedPrimaryButton("记下", enabled = picked) {
                    // Each picked list item is one log with value 1.0 and unit 餐. Free text adds
                    // at most one more log, with value 0 and no unit. It is saved without
                    // trimming.
                    val lines = eatenPicks.value.map { r ->
                        HealthLog("diet", HealthLogRules.DIET_LOG_NAME, r, 1.0, 0.0, "餐", meal.value)
                    } + if (eatenText.value.isNotBlank()) {
                        listOf(
                            HealthLog(
                                "diet", HealthLogRules.DIET_LOG_NAME, eatenText.value, 0.0, 0.0, "", meal.value
                            )
                        )
                    } else emptyList()
                    onSave(lines)
                }
            }
            LogKind.exercise -> {
                // Shows up to the first eight common activities as at most two rows of four. Fewer
                // activities give a shorter last row.
                for (row in FitActivity.common.take(8).chunked(4)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        row.forEach { a ->
                            val picked = activity.value == a.name
                            // Each tile has weight 1f, so the tiles in a shorter last row stretch
                            // to fill the width.
                            Column(
                                Modifier.weight(1f)
                                    .background(
                                        if (picked) LogKind.exercise.color else Color.White,
                                        RoundedCornerShape(12.dp)
                                    )
                                    .tap { activity.value = a.name }
                                    .padding(vertical = 9.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                SFIcon(a.icon, tint = if (picked) Color.White else ArchivePalette.ink, size = 18.dp)
                                Text(a.name, style = tgBody(12), color = if (picked) Color.White else ArchivePalette.ink)
                            }
                        }
                    }
                }
                // 时长 + 强度；强度下方显示对应的说话测试提示
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Text(fitMinutes.value.toString(), style = tgTitle(28, Semibold), color = TG.ink)
                    Text(" 分钟", style = tgBody(15), color = ArchivePalette.secondary)
                    Spacer(Modifier.weight(1f))
                    // Example: 30 minutes and three taps on plus give 45. Minus stops at 5 and
                    // plus stops at 240.
                    TGStepper(
                        onMinus = { fitMinutes.value = max(5, fitMinutes.value - 5) },
                        onPlus = { fitMinutes.value = min(240, fitMinutes.value + 5) }
                    )
                }
                SegmentedPicker(
                    options = FitIntensity.entries.map { it.name to it.label },
                    selected = fitIntensity.value, onSelect = { fitIntensity.value = it }
                )
                // The talk-test hint is looked up again from the selected name on each
                // recomposition, so it follows the picker.
                Text(
                    FitIntensity.of(fitIntensity.value).talkTest,
                    style = tgBody(12), color = ArchivePalette.secondary
                )
                // Saves the minutes as the value with unit "min", the activity as the third
                // argument and the intensity name as the seventh.
                MedPrimaryButton("记下") {
                    onSave(
                        listOf(
                            HealthLog(
                                "exercise", "运动", activity.value, fitMinutes.value.toDouble(),
                                0.0, "min", fitIntensity.value
                            )
                        )
                    )
                }
            }
            // The note tab has no body; the tinted container still draws, empty.
            LogKind.note -> {}
        }
    }
}

// ── 快速记录弹窗（自定义蒙层）
// 每个卡片：白色圆角卡 → 顶行 标题 + 右上×；中间输入区；底部保存按钮。
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun PanelView(
    sheet: String?,
    onClose: () -> Unit,
    onLog: (List<HealthLog>) -> Unit
) {
    // 各记录卡的输入状态
    var sys by remember { mutableStateOf("") }
    var dia by remember { mutableStateOf("") }
    var glu by remember { mutableStateOf("") }
    var gluFasting by remember { mutableStateOf(true) }            // 血糖：空腹 / 餐后 toggle
    var weight by remember { mutableStateOf("") }
    // Starts at 0.0, which the sleep field shows as empty with its placeholder.
    var sleepValue by remember { mutableDoubleStateOf(0.0) }
    var sleepQi by remember { mutableIntStateOf(1) }               // 1=一般 / 0=好 / 2=差
    var symSev by remember { mutableIntStateOf(0) }                // 0=未选 / 1=轻微 / 2=明显 / 3=严重
    var symChips by remember { mutableStateOf(setOf<String>()) }
    var exType by remember { mutableStateOf("跑步") }
    var exDur by remember { mutableIntStateOf(30) }                // 数值 stepper 初始 30
    var exInt by remember { mutableStateOf("med") }                // easy/med/hard
    var dietMeal by remember { mutableStateOf("早餐") }
    var dietChips by remember { mutableStateOf(setOf<String>()) }
    var dietNote by remember { mutableStateOf("") }

    // 异常标记后缀：normal 不显示；low 或 low=true 时显示偏低，其余显示偏高
    fun flagSuffix(flag: String, low: Boolean = false): String =
        if (flag == "normal") "" else if (flag == "low" || low) " · 偏低" else " · 偏高"

    // The focus manager is captured here so that taps on the dimmed backdrop can dismiss the
    // keyboard.
    val focus = LocalFocusManager.current
    // 点蒙层空白处收起键盘并关闭
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.3f))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) {
                // Focus is cleared on every backdrop tap, but onClose runs only while a card is
                // showing.
                focus.clearFocus()
                if (sheet != null) onClose()
            }
    ) {
        // The card slides in from 40 px above and leaves 30 px upward while fading; the lambdas
        // return raw Int pixel offsets, not dp. The 96 dp vertical padding keeps the card away
        // from the top and bottom edges.
        AnimatedVisibility(
            visible = sheet != null,
            enter = slideInVertically(initialOffsetY = { -40 }) + fadeIn(),
            exit = slideOutVertically(targetOffsetY = { -30 }) + fadeOut(),
            modifier = Modifier.fillMaxSize().padding(horizontal = 14.dp, vertical = 96.dp)
        ) {
            // Any key other than the seven listed draws an empty spacer.
            when (sheet) {
                "bp" -> RecSheetCard("记录血压", onClose = onClose) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        NumberField("收缩压", sys, Modifier.weight(1f)) { sys = it }
                        Spacer(Modifier.width(10.dp))
                        Text("/", color = TG.inkMed, fontSize = 22.sp, modifier = Modifier.padding(horizontal = 4.dp))
                        NumberField("舒张压", dia, Modifier.weight(1f)) { dia = it }
                    }
                    Spacer(Modifier.height(12.dp))
                    Button(
                        onClick = {
                            val s = sys.toDouble()
                            val d = dia.toDouble()
                            val flag = HealthLogRules.bpFlag(s, d)
                            onLog(
                                listOf(
                                    HealthLog(
                                        "bp", "血压",
                                        "${s.toInt()}/${d.toInt()} mmHg" + flagSuffix(flag),
                                        s, d, "mmHg", flag
                                    )
                                )
                            )
                        },
                        enabled = sys.toDoubleOrNull() != null && dia.toDoubleOrNull() != null,
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("保存") }
                }
                "glucose" -> RecSheetCard("记录血糖", onClose = onClose) {
                    Row(
                        Modifier
                            .clip(RoundedCornerShape(50))
                            .background(TG.ink.copy(alpha = 0.06f))
                            .padding(3.dp)
                    ) {
                        // Both toggles write gluFasting directly, so exactly one of them reads as
                        // on.
                        SegToggle("空腹", gluFasting, { gluFasting = true })
                        SegToggle("餐后", !gluFasting, { gluFasting = false })
                    }
                    Spacer(Modifier.height(10.dp))
                    // The placeholder switches between the fasting and post-meal example with the
                    // toggle.
                    NumberField(if (gluFasting) "空腹，如 5.2" else "餐后，如 7.0", glu, decimal = true) { glu = it }
                    Spacer(Modifier.height(12.dp))
                    // Post-meal readings keep glucoseFlag's result and the title 血糖; fasting ones
                    // use 空腹血糖. The suffix reads 偏低 for any reading below 3.9 whose flag is not
                    // "normal", whatever the flag string is; for example 3.5 with flag "high"
                    // shows 偏低.
                    Button(
                        onClick = {
                            val v = glu.toDouble()
                            val base = HealthLogRules.glucoseFlag(v)
                            // 空腹 ≥ 7.0 视为偏高
                            val flag = if (base == "normal" && gluFasting && v >= 7.0) "high" else base
                            val log = HealthLog(
                                "glucose", if (gluFasting) "空腹血糖" else "血糖",
                                HealthLogRules.fmt(v) + " mmol/L" + flagSuffix(flag, v < 3.9),
                                v, unit = "mmol/L", flag = flag
                            )
                            onLog(listOf(log))
                        },
                        enabled = glu.toDoubleOrNull() != null,
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("保存") }
                }
                "weight" -> RecSheetCard("记录体重", onClose = onClose) {
                    // Stored as the value with unit kg; the text part uses HealthLogRules.fmt of
                    // the same number.
                    NumberField("如 65.5", weight, decimal = true) { weight = it }
                    Spacer(Modifier.height(12.dp))
                    Button(
                        onClick = {
                            val w = weight.toDouble()
                            onLog(listOf(HealthLog("weight", "体重", HealthLogRules.fmt(w) + " kg", w, unit = "kg")))
                        },
                        enabled = weight.toDoubleOrNull() != null,
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("保存") }
                }
                "sleep" -> RecSheetCard("记录睡眠", onClose = onClose) {
                    // The field shows sleepValue formatted by HealthLogRules.fmt, not the raw
                    // keystrokes. Any text that fails to parse resets the value to 0.0, which
                    // empties the field.
                    NumberField("如 7.5", if (sleepValue > 0) HealthLogRules.fmt(sleepValue) else "", decimal = true) { sleepValue = it.toDoubleOrNull() ?: 0.0 }
                    Spacer(Modifier.height(10.dp))
                    // sleepQi indexes the quality labels used on save: 0 is 睡得好, 1 is 一般 and 2 is
                    // 睡得差.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        SegToggle("睡得好", sleepQi == 0, { sleepQi = 0 })
                        SegToggle("一般", sleepQi == 1, { sleepQi = 1 })
                        SegToggle("睡得差", sleepQi == 2, { sleepQi = 2 })
                    }
                    Spacer(Modifier.height(12.dp))
                    // Always enabled. With nothing typed, 0.0 hours is below 6 and saves flagged
                    // low. Example: 7.5 hours with 睡得差 is still flagged low because of the
                    // quality.
                    Button(
                        onClick = {
                            // 不足 6 小时或睡得差记为偏低
                            val low = sleepValue < 6.0 || sleepQi == 2
                            val quality = listOf("睡得好", "一般", "睡得差")[sleepQi]
                            val log = HealthLog(
                                "sleep", "睡眠",
                                "约 " + HealthLogRules.fmt(sleepValue) + " 小时 · " + quality,
                                sleepValue, unit = "小时", flag = if (low) "low" else "normal"
                            )
                            onLog(listOf(log))
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("保存") }
                }
                "symptom" -> RecSheetCard("记录症状", onClose = onClose) {
                    // Each chip adds or removes its symptom from symChips.
                    FlowRow(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        symptomOptions.forEach { t ->
                            val on = t in symChips
                            ChipPill(t, on) { symChips = if (on) symChips - t else symChips + t }
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("严重程度：", color = TG.inkMed, fontSize = 12.sp)
                        Spacer(Modifier.width(6.dp))
                        Row(Modifier.clip(RoundedCornerShape(50)).background(TG.ink.copy(alpha = 0.06f)).padding(3.dp)) {
                            // No severity starts selected, because symSev begins at 0.
                            listOf("轻微" to 1, "明显" to 2, "严重" to 3).forEach { (label, sev) ->
                                SegToggle(label, symSev == sev, { symSev = sev }, small = true)
                            }
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    // Index 0 of the label list is "", so saving before picking a severity gives
                    // an empty label and the value 0.0. The flag is "high" only for 严重 (3). With
                    // no chips picked, onLog receives an empty list.
                    Button(
                        onClick = {
                            val sevLabel = listOf("", "轻微", "明显", "严重")[symSev]
                            // 按选项顺序，每个选中的症状各记一条
                            val logs = symptomOptions
                                .filter { it in symChips }
                                .map { t ->
                                    HealthLog(
                                        "symptom", t, sevLabel, symSev.toDouble(),
                                        flag = if (symSev == 3) "high" else "normal"
                                    )
                                }
                            onLog(logs)
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("保存") }
                }
                "exercise" -> RecSheetCard("记录运动", onClose = onClose) {
                    FlowRow(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Single choice: tapping a chip replaces exType.
                        exerciseTypes.forEach { t -> ChipPill(t, exType == t) { exType = t } }
                    }
                    Spacer(Modifier.height(10.dp))
                    // 时长 stepper（数值型）
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("时长（分钟）", color = TG.inkMed, fontSize = 12.sp)
                        Spacer(Modifier.width(8.dp))
                        Box(
                            Modifier
                                .size(28.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(TG.cream)
                        ) {
                            Text(
                                "−",
                                Modifier.align(Alignment.Center),
                                fontSize = 16.sp,
                                color = TG.ink,
                                fontWeight = FontWeight.Bold
                            )
                            // The transparent full-size Box drawn over the glyph is the tap target
                            // for the whole 28 dp square. Minus acts only above 5, so the value
                            // never drops below 5; plus has no upper limit here.
                            Box(
                                Modifier
                                    .fillMaxSize()
                                    .clickable { if (exDur > 5) exDur -= 5 }
                            )
                        }
                        Text(
                            "$exDur",
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            color = TG.ink,
                            modifier = Modifier.padding(horizontal = 14.dp)
                        )
                        Box(
                            Modifier
                                .size(28.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(TG.cream)
                        ) {
                            Text(
                                "+",
                                Modifier.align(Alignment.Center),
                                fontSize = 16.sp,
                                color = TG.ink,
                                fontWeight = FontWeight.Bold
                            )
                            Box(
                                Modifier
                                    .fillMaxSize()
                                    .clickable { exDur += 5 }
                            )
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Intensity is kept as one of the keys "easy", "med" or "hard", which the
                        // save code maps to a number.
                        ChipPill("轻松", exInt == "easy") { exInt = "easy" }
                        ChipPill("中等", exInt == "med") { exInt = "med" }
                        ChipPill("用力", exInt == "hard") { exInt = "hard" }
                    }
                    Spacer(Modifier.height(12.dp))
                    // The title is the activity name, and the text reads like "45 分钟 · " followed
                    // by FitIntensity.of(exInt).label. Minutes go in as the first value and the
                    // level as the second.
                    Button(
                        onClick = {
                            // 强度数值：easy=1 / med=2 / hard=3
                            val level = if (exInt == "hard") 3.0 else if (exInt == "easy") 1.0 else 2.0
                            onLog(
                                listOf(
                                    HealthLog(
                                        "exercise", exType,
                                        "$exDur 分钟 · " + FitIntensity.of(exInt).label,
                                        exDur.toDouble(), level
                                    )
                                )
                            )
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("保存") }
                }
                "diet" -> RecSheetCard("记录饮食", onClose = onClose) {
                    // Single-choice meal chips. This card starts at 早餐 whatever the time, unlike
                    // the tab panel, which uses defaultMeal.
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        listOf("早餐", "午餐", "晚餐", "加餐").forEach { m -> ChipPill(m, dietMeal == m) { dietMeal = m } }
                    }
                    Spacer(Modifier.height(10.dp))
                    FlowRow(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        dietChip.forEach { t ->
                            val on = t in dietChips
                            ChipPill(t, on) { dietChips = if (on) dietChips - t else dietChips + t }
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    // text = true makes NumberField pass any characters through and show the text
                    // keyboard.
                    NumberField("补充说明（可选）", dietNote, text = true) { dietNote = it }
                    Spacer(Modifier.height(12.dp))
                    // Example: chips 米饭 and 鸡蛋 with the note "青菜，红烧肉和 汤" give items 米饭, 鸡蛋, 青菜,
                    // 红烧肉, 汤, with the chips in tap order. The title is the meal name and the text
                    // is the items joined with 、. items is also set on the log so ResultView
                    // scores each food separately.
                    Button(
                        onClick = {
                            // 补充说明按逗号、顿号、"和"、空格拆分，拼在选中项之后
                            val extra = Regex("[，,、和 ]").split(dietNote).filter { it.isNotEmpty() }
                            val items = dietChips.toList() + extra
                            val log = HealthLog("diet", dietMeal, items.joinToString("、"))
                            log.items = items.toMutableList()
                            onLog(listOf(log))
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("保存") }
                }
                else -> Spacer(Modifier)
            }
        }
    }

    // 返回键关闭
    BackHandler(enabled = sheet != null) { onClose() }
}

// ── 单个记录卡：header（标题 + ×）+ body，占屏宽 88%
@Composable
private fun RecSheetCard(
    title: String,
    onClose: () -> Unit,
    content: @Composable () -> Unit
) {
    // The shadow is applied before the clip so it draws outside the rounded shape, and the clip
    // then keeps the white background inside the corners.
    Box(
        Modifier
            .fillMaxWidth(0.88f)
            .shadow(16.dp, RoundedCornerShape(20.dp))
            .clip(RoundedCornerShape(20.dp))
            .background(TG.white)
            .padding(horizontal = 16.dp, vertical = 14.dp)
    ) {
        Column {
            // 行 1：标题 + 右上 ×
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    title,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    color = TG.ink,
                    modifier = Modifier.weight(1f)
                )
                IconButton(onClick = onClose, modifier = Modifier.size(28.dp)) {
                    Icon(
                        Icons.Default.Close,
                        contentDescription = "关闭",
                        tint = TG.inkSoft,
                        modifier = Modifier.size(18.dp)
                    )
                }
            }
            Spacer(Modifier.height(6.dp))
            // Only the body scrolls, so the title and close button stay in place when a card's
            // content is taller than the space the overlay padding leaves.
            Column(
                Modifier.verticalScroll(rememberScrollState())
            ) { content() }
        }
    }
}

/**
 * A pill toggle. The outer and inner boxes carry the same onClick and each pads px horizontally,
 * so the label sits 2×px from the edge: 28 dp normally and 24 dp when small. The vertical padding
 * (h − 18 dp) / 2 gives 7 dp normally and 4 dp when small.
 */
@Composable
private fun SegToggle(
    label: String,
    on: Boolean,
    onClick: () -> Unit,
    small: Boolean = false
) {
    val h = if (small) 26.dp else 32.dp
    val px = if (small) 12.dp else 14.dp
    val fs = if (small) 11.sp else 12.sp
    Box(
        Modifier
            .clip(RoundedCornerShape(50))
            .background(if (on) TG.ink else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = px, vertical = 0.dp),
        contentAlignment = Alignment.Center
    ) {
        Box(
            Modifier
                .padding(horizontal = px)
                .clickable(onClick = onClick),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .padding(vertical = (h - 18.dp) / 2)
            ) {
                Text(
                    label,
                    fontSize = fs,
                    color = if (on) Color.White else TG.inkMed,
                    fontWeight = if (on) FontWeight.Bold else FontWeight.Normal
                )
            }
        }
    }
}

// ── 数值输入框：白底圆角，placeholder 与输入内容居中；点击整体聚焦
@Composable
private fun NumberField(
    placeholder: String,
    value: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    decimal: Boolean = false,
    text: Boolean = false,   // 任意文字（如饮食的补充说明），不只数字
    onValueChange: (String) -> Unit
) {
    // Each field has its own requester, so focusOnTap anywhere on the white box focuses this
    // field's text input.
    val req = remember { FocusRequester() }
    Box(
        modifier
            .background(Color.White, RoundedCornerShape(14.dp))
            .focusOnTap(req)
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        // placeholder 居中
        if (value.isEmpty()) {
            // Placeholders longer than six characters shrink to 15 sp; the explicit fontSize
            // overrides the 24 sp in the passed style. "收缩压（高压）" has 7 characters and gets 15 sp,
            // while "如 65.5" has 6 and keeps 24 sp.
            Text(placeholder, color = TG.inkFaint, fontSize = if (placeholder.length > 6) 15.sp else 24.sp, textAlign = TextAlign.Center, maxLines = 1, style = tgTitle(24, Semibold))
        }
        BasicTextField(
            value = value,
            onValueChange = { new ->
                val filtered = if (text) new else new.filter { it.isDigit() || (decimal && it == '.') }
                onValueChange(filtered)
            },
            modifier = Modifier.fillMaxWidth().focusRequester(req),
            textStyle = tgTitle(24, Semibold).copy(
                color = TG.ink,
                textAlign = TextAlign.Center
            ),
            cursorBrush = SolidColor(TG.sage),
            keyboardOptions = KeyboardOptions(keyboardType = if (text) KeyboardType.Text else if (decimal) KeyboardType.Decimal else KeyboardType.Number),
            singleLine = true
        )
    }
}

// ── 灰底胶囊 chip，选中墨染反白
@Composable
private fun ChipPill(label: String, on: Boolean, onClick: () -> Unit) {
    // Selected chips are filled with solid ink and white bold text; unselected ones use ink at 6%
    // alpha.
    Box(
        Modifier
            .clip(RoundedCornerShape(50))
            .background(if (on) TG.ink else TG.ink.copy(alpha = 0.06f))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 5.dp)
    ) {
        Text(
            label,
            fontSize = 11.sp,
            color = if (on) Color.White else TG.inkMed,
            fontWeight = if (on) FontWeight.Bold else FontWeight.Normal
        )
    }
}

// Chip grid: lays out the option chips in rows sized from the available width,
// with selected chips highlighted.
@Composable
private fun GridChips(
    options: List<String>,
    selected: Set<String>,
    color: Color,
    labels: Map<String, String> = emptyMap(),
    minWidth: Int = 72,
    onToggle: (String) -> Unit,
) = BoxWithConstraints {
    // Columns = floor((width + 8) / (minWidth + 8)), and at least 1; each chip is counted with one
    // 8 dp gap, plus the gap the last chip does not need. Example: 343 dp with minWidth 72 gives
    // 351 / 80 = 4.38, so 4 columns; with minWidth 84 it gives 351 / 92 = 3.8, so 3.
    val columns = max(1, ((maxWidth.value + 8f) / (minWidth + 8)).toInt())
    val rows = options.chunked(columns)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        rows.forEach { rowOptions ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                rowOptions.forEach { option ->
                    val isSelected = option in selected
                    // A CircleShape background on a wider-than-tall box gives rounded pill ends.
                    Box(
                        Modifier
                            .weight(1f)
                            .background(if (isSelected) color else Color.White, CircleShape)
                            .tap { onToggle(option) }
                            .padding(horizontal = 6.dp, vertical = 9.dp),
                        contentAlignment = Alignment.Center,
                    ) { Text(labels[option] ?: option, color = if (isSelected) Color.White else ArchivePalette.ink, maxLines = 1, style = tgBody(14, if (isSelected) Semibold else FontWeight.Normal)) }
                }
                // Fills a short last row with weighted spacers so its chips keep the width of full
                // rows. Ten symptoms in four columns give rows of 4, 4 and 2, and the last row
                // gets two spacers.
                repeat(columns - rowOptions.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

// Shows the parsed log result: an optional red-flag warning, the recorded entries with diet hints,
// then the reply and the follow-up actions.
@Composable
internal fun ResultView(
    result: LogParseResult,
    dueMeds: List<MedDoseLog>,
    todayWorkouts: List<Workout>,
    skipped: List<Pair<HealthLog, Workout>>,
    confirmedMeds: List<Medication>,
    plan: NutritionPlan?,
    onDismissSkip: (Int) -> Unit,
    onUndo: () -> Unit,
    onDeepChat: () -> Unit,
    onFinish: () -> Unit,
    onAnother: () -> Unit,
) {
    val context = LocalContext.current

    // The warning block is drawn only when the result carries a red flag, and it shows that flag's
    // message.
    result.redFlag?.let { flag ->
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.fillMaxWidth().background(TG.terraTint, RoundedCornerShape(18.dp)).padding(16.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                SFIcon("exclamationmark.triangle.fill", tint = TG.terracotta, size = 16.dp)
                Text("请留意", style = tgBody(15, Bold), color = TG.terracotta)
            }
            Text(flag.message, style = tgBody(14).copy(lineHeight = 20.sp), color = TG.terracotta)
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier
                    .background(Color.White, CircleShape)
                    .tap {
                        // ACTION_DIAL opens the dialer with the number filled in but does not
                        // place the call.
                        context.startActivity(
                            Intent(Intent.ACTION_DIAL, Uri.parse("tel:120"))
                        )
                    }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
            ) {
                SFIcon("phone.fill", size = 14.dp, tint = TG.terracotta)
                Text("拨打 120", style = tgBody(14, Semibold), color = TG.terracotta)
            }
        }
    }

    // Diet advice: each entry of kind "diet" contributes its items list, or, when items is empty,
    // its valueText as a single item. Entries of other kinds add nothing, and with no diet items
    // the list stays empty.
    val advices = buildList {
        val todayDietItems = result.entries
            .filter { it.kind == "diet" }
            .flatMap { it.items.ifEmpty { listOf(it.valueText) } }
        if (todayDietItems.isNotEmpty()) {
            when {
                // Without a plan a single hint is added. It does not start with "+", so it is
                // drawn with the amber info icon.
                plan == null -> add("生成营养指导的饮食清单后，吃到推荐食物会加分")
                else -> {
                    // matches returns the recommended and the avoided foods. Each recommended food
                    // adds its own "+15" line, while all avoided names share one line joined with
                    // 、.
                    val (rec, avoid) = DietScore.matches(todayDietItems, plan)
                    addAll(rec.map { "+15 ${it.emoji} ${it.name}（多吃）" })
                    if (avoid.isNotEmpty()) {
                        val names = avoid.joinToString("、") { it.name }
                        add("${names}在「少吃」里，下一顿少一点就好")
                    }
                }
            }
        }
    }

    Column(
        verticalArrangement = Arrangement.Top,
        modifier = Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(18.dp)),
    ) {
        // Rows follow a fixed order: entries, checked-in doses, advice, new workouts, then skipped
        // duplicates. The 56 dp divider indent is the 12 dp padding plus the 32 dp icon column
        // plus the 12 dp spacing used by HealthLogRow and InfoLine, so dividers start under the
        // text.
        result.entries.forEachIndexed { i, e ->
            if (i > 0) RowDivider(indent = 56.dp)
            HealthLogRow(e, false)
        }
        dueMeds.forEach { m ->
            RowDivider(indent = 56.dp)
            // The medication name is looked up by uid in confirmedMeds. With no match only the
            // dose time is shown.
            val medName = confirmedMeds.firstOrNull { it.uid == m.medUID }?.name ?: ""
            InfoLine("checkmark.circle.fill", ArchivePalette.accent, "已为你打卡：${m.time} $medName")
        }
        advices.forEach { a ->
            RowDivider(indent = 56.dp)
            // The "+" prefix decides the look: scoring lines get the plus icon in the nutrition
            // colour; other lines get the info icon in amber.
            val tint = if (a.startsWith("+")) GeneHealthArea.nutrition.color else TG.amber
            InfoLine(if (a.startsWith("+")) "plus.circle.fill" else "info.circle.fill", tint, a)
        }
        todayWorkouts.forEach { w ->
            RowDivider(indent = 56.dp)
            InfoLine("checkmark.circle.fill", ArchivePalette.accent, "已计入本周运动：${w.activity} ${w.minutes} 分钟")
        }
        // idx is the pair's position in skipped and is passed to onDismissSkip.
        skipped.forEachIndexed { idx, s ->
            RowDivider(indent = 56.dp)
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 12.dp),
            ) {
                Box(modifier = Modifier.width(32.dp), contentAlignment = Alignment.TopStart) {
                    SFIcon("equal.circle.fill", tint = GeneHealthArea.fitness.color, size = 18.dp)
                }
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        "今天已记过${s.second.activity} ${s.second.minutes} 分钟（${s.second.sourceLabel}），没有重复计入",
                        style = tgBody(13).copy(lineHeight = 18.sp),
                        color = ArchivePalette.secondary,
                    )
                    Text(
                        "这是另一次，也计入",
                        style = tgBody(13, Semibold),
                        color = ArchivePalette.accent,
                        modifier = Modifier.tap { onDismissSkip(idx) },
                    )
                }
            }
        }
    }

    // An empty reply hides the avatar row entirely.
    if (result.reply.isNotEmpty()) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            ZhenAvatar(size = 30.dp)
            Text(result.reply, style = tgBody(14).copy(lineHeight = 20.sp), color = ArchivePalette.ink)
        }
    }

    // Undo and deep chat share the width equally, followed by the finish button and the "再记一条"
    // link.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        SoftButton("撤销", modifier = Modifier.weight(1f), sf = "arrow.uturn.backward", onClick = onUndo)
        SoftButton("想深入聊聊", modifier = Modifier.weight(1f), sf = "bubble.left.and.bubble.right", onClick = onDeepChat)
    }
    MedPrimaryButton("完成", onClick = onFinish)
    Text(
        text = "再记一条",
        style = tgBody(14, Medium),
        color = ArchivePalette.accent,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().tap { onAnother() },
    )
}

/**
 * The 32 dp icon box and the 12 dp spacing match HealthLogRow's badge, so info labels line up with
 * log titles.
 */
@Composable
private fun InfoLine(symbolName: String, tint: Color, label: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(Modifier.width(32.dp), contentAlignment = Alignment.Center) { SFIcon(symbolName, tint, 18.dp) }
        Text(label, color = ArchivePalette.ink, style = tgBody(14))
    }
}

/**
 * Only the first entry decides the reply, and an empty list gives "记下了。". A symptom with v1 ≥ 3
 * advises seeing a doctor soon. A bp entry flagged "normal" gets the normal-range reply, "alert"
 * gets only "记下了。", and any other flag gets the re-measure advice. Mood ≤ 2 gets the supportive
 * line, sleep flagged "low" suggests going to bed earlier, and a non-normal glucose gets the plain
 * reply.
 */
fun localReply(entries: List<HealthLog>): String {
    val e = entries.firstOrNull() ?: return "记下了。"
    return when (e.kind) {
        "symptom" -> if (e.v1 >= 3) "记下了。症状比较重的话，建议尽快就医。" else "记下了，留意一下变化，持续不缓解就去看看医生。"
        "bp" -> when (e.flag) { "normal" -> "记下了，血压在正常范围。"; "alert" -> "记下了。"; else -> "记下了。血压偏高，建议静坐 5 分钟后再量一次。" }
        "mood" -> if (e.v1 <= 2) "记下了。辛苦了，想聊聊的话小真一直在。" else "记下了，保持好心情。"
        "sleep" -> if (e.flag == "low") "记下了。睡得有点少，今晚试着早半小时上床。" else "记下了，睡得不错。"
        "glucose" -> if (e.flag == "normal") "记下了，血糖在正常范围。" else "记下了。"
        else -> "记下了。"
    }
}

/** 一条健康日志 */
@Composable
fun HealthLogRow(log: HealthLog, showTime: Boolean = true, modifier: Modifier = Modifier) {
    // logKind maps the log to a LogKind, which supplies the badge colour and icon.
    val k = log.logKind
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // 32 dp round badge with the kind's colour at 12% alpha behind a 15 dp icon in full
        // colour.
        Box(
            Modifier.size(32.dp).background(k.color.copy(alpha = 0.12f), CircleShape),
            contentAlignment = Alignment.Center,
        ) { SFIcon(k.icon, k.color, 15.dp) }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(log.title, style = tgBody(15, Medium), color = ArchivePalette.ink)
            if (log.valueText.isNotEmpty()) {
                // A flag of exactly "normal" uses the neutral secondary colour; any other flag
                // takes its colour from flagColor. The value wraps to at most two lines.
                Text(
                    log.valueText,
                    style = tgBody(13),
                    color = if (log.flag == "normal") ArchivePalette.secondary else log.flagColor,
                    maxLines = 2,
                )
            }
        }
        // The time is shown as hour and minute through hmOf(createdAt), and is hidden when
        // showTime is false, as ResultView passes.
        if (showTime) Text(hmOf(log.createdAt), style = tgTitle(12, Medium), color = TG.inkSoft)
    }
}
