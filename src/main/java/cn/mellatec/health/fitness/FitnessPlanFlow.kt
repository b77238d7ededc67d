/*
 * Drives a bottom-sheet flow for creating or revising a fitness plan. The flow moves through a
 * safety check, a free-text request, generation through FitnessService (with an offline fallback)
 * and an editable review. All flow state lives in remembered Compose state inside FitnessPlanFlow.
 * `generateFitnessPlan` fills the review fields from the generated plan. `savePlanDraft`
 * writes those fields back into the stored plan, persists it and reschedules reminders. Individual
 * sessions are edited in a nested SessionEditor sheet, which returns the changed, new or deleted
 * session through a callback keyed by session id.
 */
package cn.mellatec.health.fitness

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.mellatec.health.ai.FitnessService
import cn.mellatec.health.ai.HealthGuidanceStore
import cn.mellatec.health.ai.HealthSync
import cn.mellatec.health.ai.SpeechInput
import cn.mellatec.health.data.FitActivity
import cn.mellatec.health.data.FitIntensity
import cn.mellatec.health.data.FitnessPlan
import cn.mellatec.health.data.PlanSession
import cn.mellatec.health.data.Prefs
import cn.mellatec.health.data.Store
import cn.mellatec.health.data.hm
import cn.mellatec.health.medicine.Bullet
import cn.mellatec.health.onboarding.TGSwitch
import cn.mellatec.health.ui.ArchivePalette
import cn.mellatec.health.ui.GeneHealthArea
import cn.mellatec.health.ui.MedPalette
import cn.mellatec.health.ui.SFIcon
import cn.mellatec.health.ui.SheetBar
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.TGSheet
import cn.mellatec.health.ui.TGStepper
import cn.mellatec.health.ui.TGTimePicker
import cn.mellatec.health.ui.archiveCard
import cn.mellatec.health.ui.Medium
import cn.mellatec.health.ui.Semibold
import cn.mellatec.health.ui.tap
import cn.mellatec.health.ui.tgBody
import cn.mellatec.health.ui.tgTitle

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ---- staging ----

internal val tone: Color get() = GeneHealthArea.fitness.color

/**
 * The order and count must match the three slots of `unsafe` in FitnessPlanFlow, because answers
 * are stored by index. A fourth question would index past the end of that list.
 */
private val safetyQuestions = listOf(
    "运动时是否出现过胸痛、胸闷或头晕？",
    "是否有心脏病，或医生说过要限制运动？",
    "近 3 个月是否做过手术，或有严重的关节、腰背伤病？",
)

/**
 * Tapping one of these chips in the request stage appends its text to the request.
 */
internal val ideas = listOf(
    "想减重", "想控制血糖", "膝盖不太好",
    "每周能练 3 次", "每次 30 分钟", "晚上有空", "固定周一三五练",
)

/** 运动计划入口：安全筛查 → 需求 → 生成 → 校阅。 */
@Composable
fun FitnessPlanFlow(plan: FitnessPlan?, onDismiss: () -> Unit) {
    // 已通过筛查（Prefs 中的 tg.fit.screened）时直接进入需求页
    val stageState = remember { mutableStateOf(if (Prefs.bool("tg.fit.screened")) PlanStage.request else PlanStage.safety) }
    val stage by stageState
    // Holds one answer per safety question. Null means unanswered, true means "是" and false means
    // "否".
    val unsafe = remember { mutableStateListOf<Boolean?>(null, null, null) }
    // When revising an existing plan, the request box starts from its stored request text.
    val requestState = remember { mutableStateOf(plan?.requestText ?: "") }
    // Stays null until generation finishes. `savePlanDraft` compares it by identity with `plan` to
    // decide whether to merge the generated rationale and cautions.
    val draftState = remember { mutableStateOf<FitnessPlan?>(null) }
    // Set only by `generateFitnessPlan`. It is true when the service call failed and the fallback
    // plan is shown.
    val offlineState = remember { mutableStateOf(false) }
    val speech = remember { SpeechInput() }

    // The plan fields below start with defaults, but review is only reached through
    // `generateFitnessPlan`, which overwrites all of them from the result via `loadValues`.
    val modeState = remember { mutableStateOf("weekly") }
    val titleState = remember { mutableStateOf("") }
    val weeklyMinutesState = remember { mutableIntStateOf(150) }
    val strengthTimesState = remember { mutableIntStateOf(2) }
    val sessions = remember { mutableStateListOf<PlanSession>() }
    // The session currently open in SessionEditor, or null when no editor is shown.
    val editingState = remember { mutableStateOf<PlanSession?>(null) }
    var editing by editingState
    val scope = rememberCoroutineScope()
    // Read at every recomposition and passed to both the service call and the fallback.
    val gentle = Prefs.bool("tg.fit.gentle")

    // Drag-to-dismiss is turned off during review, so a swipe cannot throw away generated and
    // edited values that have not been saved.
    TGSheet(onDismiss, ArchivePalette.background, dragDismiss = stage != PlanStage.review) {
        FitnessPlanSheet(
            this, plan, stageState, onDismiss, unsafe, speech, gentle, requestState, draftState, offlineState,
            sessions, modeState, titleState, weeklyMinutesState, strengthTimesState, scope, editingState,
        )
    }

    // 单条运动编辑
    editing?.let { target ->
        val daily = modeState.value == "daily"
        // Placed outside TGSheet so the editor opens as its own sheet over the flow. Its weekday
        // and time fields follow the mode that is current when it opens.
        SessionEditor(
            session = target,
            daily = daily,
            onDone = { updated ->
                val idx = sessions.indexOfFirst { it.id == target.id }
                if (updated == null) { if (idx >= 0) sessions.removeAt(idx) }
                else if (idx >= 0) sessions[idx] = updated else sessions.add(updated)
            },
            onClose = { editing = null },
        )
    }
}

/** 生成计划：服务不可用时改用本地兜底方案。 */
internal fun generateFitnessPlan(
    speech: SpeechInput,
    scope: CoroutineScope,
    requestState: MutableState<String>,
    stageState: MutableState<PlanStage>,
    gentle: Boolean,
    offlineState: MutableState<Boolean>,
    draftState: MutableState<FitnessPlan?>,
    sessions: SnapshotStateList<PlanSession>,
    modeState: MutableState<String>,
    titleState: MutableState<String>,
    weeklyMinutesState: MutableIntState,
    strengthTimesState: MutableIntState,
) {
    val requestText by requestState
    var stage by stageState
    var offline by offlineState
    var draft by draftState
    var mode by modeState
    var title by titleState
    var weeklyMinutes by weeklyMinutesState
    var strengthTimes by strengthTimesState

    // Copies a plan's fields into the editable state. Sessions are cleared first so that a second
    // generation replaces the list instead of appending to it.
    fun loadValues(source: FitnessPlan) {
        mode = source.mode
        title = source.title
        weeklyMinutes = source.weeklyMinutes
        strengthTimes = source.strengthTimes
        sessions.clear()
        sessions.addAll(source.sessions)
    }

    // Stops any running dictation first, so the request text sent to the service is final.
    if (speech.recording) speech.stop()
    // A blank request returns here without leaving the request stage, so tapping the button
    // does nothing.
    val text = requestText.trim(); if (text.isEmpty()) return
    stage = PlanStage.generating
    val store = Store.shared
    // Gathers inputs on the caller's thread before launching: the first personal record,
    // medicines in their `order`, the guidance report, workouts newest first and today's step
    // count.
    val context = FitnessService.context(
        store.personals.firstOrNull(),
        store.meds.sortedBy { it.order },
        HealthGuidanceStore.report,
        store.workouts.sortedByDescending { it.start },
        HealthSync.stepsToday,
    )
    scope.launch {
        val result = try {
            // A successful call clears `offline`, so a retry after an earlier failure removes
            // the notice.
            FitnessService.generate(text, context, gentle).also { offline = false }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the scope, for example when the sheet leaves
            // composition, ends the coroutine instead of being treated as a network failure
            // and producing a fallback plan.
            throw e
        } catch (e: Exception) {
            offline = true
            FitnessService.fallback(text, gentle)
        }
        // The result is kept in `draft` and also spread into the editable fields. The review
        // then edits the fields, while `draft` keeps the generated rationale, cautions and
        // other values for `savePlanDraft`.
        draft = result
        loadValues(result)
        stage = PlanStage.review
    }
}

/** 保存计划并重新安排提醒。 */
internal fun savePlanDraft(
    existing: FitnessPlan?,
    sessions: SnapshotStateList<PlanSession>,
    onDismiss: () -> Unit,
    draftState: MutableState<FitnessPlan?>,
    modeState: MutableState<String>,
    titleState: MutableState<String>,
    weeklyMinutesState: MutableIntState,
    strengthTimesState: MutableIntState,
) {
    val draft by draftState
    val mode by modeState
    val title by titleState
    val weeklyMinutes by weeklyMinutesState
    val strengthTimes by strengthTimesState
    val store = Store.shared
    // An existing plan is updated in place. A new one is created only when the flow started
    // without a plan.
    val memory = existing ?: FitnessPlan()
    // 把生成结果里的依据、注意事项等合并进计划
    draft?.let { d ->
        if (d !== existing) {
            // These fields are not editable in the review, so they come only from the
            // generated draft.
            memory.rationale = d.rationale; memory.cautions = d.cautions
            memory.requestText = d.requestText; memory.gentle = d.gentle; memory.dailySteps = d.dailySteps
        }
    }
    memory.mode = mode
    // An empty title is replaced by a default that depends on the chosen mode.
    memory.title = title.ifEmpty { if (mode == "daily") "我的运动安排" else "每周运动目标" }
    memory.weeklyMinutes = weeklyMinutes
    memory.strengthTimes = strengthTimes
    // 每日安排只保留选了日期的项；每周目标不安排日期和提醒
    memory.sessions = if (mode == "daily") sessions.filter { it.weekdays.isNotEmpty() }
    else sessions.map { it.copy(weekdays = emptyList(), remind = false) }
    // Only a newly created plan is added to the store. An existing plan is already in
    // `fitnessPlans` and was mutated above.
    if (existing == null) store.fitnessPlans.add(memory)
    store.save()
    // Reminders are rebuilt from the same object that was just persisted, after the session
    // filtering above, so weekly plans and undated sessions get no reminders.
    FitReminder.reschedule(memory)
    onDismiss()
}

/** 各阶段的主体与底部操作栏（由 FitnessPlanSheet 按阶段淡入淡出）。 */
@Composable
internal fun PlanStageContent(
    stage: PlanStage,
    unsafe: SnapshotStateList<Boolean?>,
    stageState: MutableState<PlanStage>,
    existing: FitnessPlan?,
    speech: SpeechInput,
    gentle: Boolean,
    requestState: MutableState<String>,
    draftState: MutableState<FitnessPlan?>,
    offlineState: MutableState<Boolean>,
    sessions: SnapshotStateList<PlanSession>,
    modeState: MutableState<String>,
    titleState: MutableState<String>,
    weeklyMinutesState: MutableIntState,
    strengthTimesState: MutableIntState,
    scope: CoroutineScope,
    editingState: MutableState<PlanSession?>,
    onDismiss: () -> Unit,
) {
    var requestText by requestState
    val offline by offlineState
    var mode by modeState
    val title by titleState
    var weeklyMinutes by weeklyMinutesState
    var strengthTimes by strengthTimesState
    var editing by editingState
    Column(Modifier.fillMaxSize()) {
        // `weight(1f)` lets the scrolling body take the remaining height, so the action Bar below
        // stays at the bottom of the sheet.
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            when (stage) {
                PlanStage.safety -> {
                    StageTitle("开始之前", "回答几个问题，确认现在适合开始运动。")
                    safetyQuestions.forEachIndexed { index, question ->
                        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            Text(question, style = tgBody(15), color = ArchivePalette.ink)
                            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                // Each tap overwrites that question's slot, so answers can be
                                // changed freely before continuing.
                                AnswerButton("是", unsafe[index] == true, Modifier.weight(1f)) { unsafe[index] = true }
                                AnswerButton("否", unsafe[index] == false, Modifier.weight(1f)) { unsafe[index] = false }
                            }
                        }
                    }
                    // The warning appears as soon as any answer is "是". It updates live while
                    // answers change.
                    if (unsafe.any { it == true }) {
                        Notice("exclamationmark.triangle", "建议先咨询医生，再开始新的运动计划。")
                    }
                }
                PlanStage.request -> {
                    StageTitle("你想怎么练？", "说说目标、身体情况和时间安排。")
                    BasicTextField(
                        value = requestText,
                        onValueChange = { requestText = it },
                        textStyle = tgBody(15).copy(color = ArchivePalette.ink),
                        modifier = Modifier.fillMaxWidth().archiveCard(18.dp).padding(16.dp),
                    )
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        FitnessPlanIdeaChips(requestState)
                    }
                }
                // The body shows only a title while the request is running, and the Bar below
                // offers no button, so generation cannot be started twice.
                PlanStage.generating -> StageTitle("正在生成…", "正在根据你的情况安排运动。")
                else -> {
                    StageTitle(title.ifEmpty { "运动计划" }, "可以逐项调整，确认后保存。")
                    if (offline) Notice("exclamationmark.triangle", "暂时无法连接，先给出一份基础方案。")
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Switching mode here changes only how rows are shown and which editor
                        // fields appear. `savePlanDraft` applies the mode's rules to the sessions.
                        AnswerButton("每周目标", mode == "weekly", Modifier.weight(1f)) { mode = "weekly" }
                        AnswerButton("固定安排", mode == "daily", Modifier.weight(1f)) { mode = "daily" }
                    }
                    // 每周目标的总分钟与力量次数
                    if (mode != "daily") {
                        Column(
                            modifier = Modifier.fillMaxWidth().archiveCard(18.dp).padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            TargetStepper("每周运动", weeklyMinutes, "分钟", 60..300, 30) { weeklyMinutes = it }
                            TargetStepper("力量训练", strengthTimes, "次", 0..7, 1) { strengthTimes = it }
                        }
                    }
                    Column(Modifier.fillMaxWidth().archiveCard(18.dp)) {
                        // Tapping a row opens SessionEditor on that session through `editing`.
                        sessions.forEach { session ->
                            Box(Modifier.tap { editing = session }) { SessionRow(session, mode) }
                        }
                        // A new session has an id not in the list, so the editor's Done appends it.
                        Text(
                            "添加一项",
                            style = tgBody(15, Medium), color = ArchivePalette.accent,
                            modifier = Modifier.fillMaxWidth().tap { editing = PlanSession() }
                                .padding(horizontal = 12.dp, vertical = 13.dp),
                        )
                    }
                    draftState.value?.let { d ->
                        if (d.rationale.isNotEmpty()) BulletCard("为什么这样安排", d.rationale, "lightbulb", tone)
                        if (d.cautions.isNotEmpty()) BulletCard("注意事项", d.cautions, "exclamationmark.triangle", MedPalette.tone)
                    }
                }
            }
        }
        Bar {
            when (stage) {
                PlanStage.safety -> FitnessPlanContinueButton(unsafe, stageState)
                PlanStage.request -> FitnessPlanActionRow(
                    speech, requestState, scope, stageState, gentle, offlineState, draftState, sessions,
                    modeState, titleState, weeklyMinutesState, strengthTimesState,
                )
                PlanStage.generating -> {}
                else -> PlanSubmitButton(
                    this, existing, sessions, modeState, onDismiss, draftState, titleState,
                    weeklyMinutesState, strengthTimesState,
                )
            }
        }
    }
}

// ---- 子组件 ----

@Composable
private fun StageTitle(title: String, subtitle: String) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, style = tgTitle(24), color = ArchivePalette.ink)
        Text(subtitle, style = tgBody(14).copy(lineHeight = 20.sp), color = ArchivePalette.secondary)
    }
}

/**
 * Shows a warning-tinted banner. Top alignment keeps the icon level with the first line when the
 * text wraps.
 */
@Composable
private fun Notice(icon: String, text: String) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(MedPalette.tint, RoundedCornerShape(12.dp)).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        SFIcon(icon, MedPalette.tone, 16.dp, Modifier.padding(top = 1.dp))
        Text(text, style = tgBody(13).copy(lineHeight = 19.sp), color = MedPalette.tone)
    }
}

/** 胶囊形选项按钮。 */
@Composable
private fun AnswerButton(text: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // The background and text colors both switch on `selected`, so the same button acts as both a
    // yes/no choice and a primary action.
    Box(
        modifier = modifier
            .background(
                if (selected) ArchivePalette.accent else TG.cream,
                CircleShape,
            )
            .tap(onClick = onClick)
            .padding(vertical = 11.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            style = tgBody(15, if (selected) Semibold else FontWeight.Normal),
            color = if (selected) Color.White else ArchivePalette.ink,
        )
    }
}

/** 底部操作栏。 */
@Composable
private fun Bar(content: @Composable ColumnScope.() -> Unit) {
    // `navigationBarsPadding` keeps the buttons above the system navigation bar.
    Column(
        modifier = Modifier.fillMaxWidth().background(ArchivePalette.background)
            .navigationBarsPadding().padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 8.dp),
    ) { content() }
}

/** 行内数字 +/- 调节，限定在 range 内。 */
@Composable
private fun TargetStepper(
    label: String, value: Int, unit: String,
    range: IntRange, step: Int, onChange: (Int) -> Unit,
) {
    // Stays within `range`.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, style = tgBody(15), color = ArchivePalette.ink, modifier = Modifier.weight(1f))
        Text("$value", style = tgTitle(20, Semibold), color = ArchivePalette.ink)
        Text(unit, style = tgBody(14), color = ArchivePalette.secondary)
        Spacer(Modifier.width(8.dp))
        // Each step is clamped to the range. For example, with range 60..300, step 30 and value
        // 70, decrementing gives max(60, 40) = 60. Each button is enabled only while the value is
        // not at that bound.
        TGStepper(
            { onChange(maxOf(range.first, value - step)) },
            { onChange(minOf(range.last, value + step)) },
            value > range.first, value < range.last,
        )
    }
}

// ---- 运动项行 ----

@Composable
private fun SessionRow(session: PlanSession, mode: String) {
    // Builds the secondary line from parts. Weekdays and time are added only in daily mode.
    val meta = buildList {
        add(FitIntensity.of(session.intensity).label)
        if (mode == "daily") {
            // Weekdays are 1-based indexes into `weekdayNames`, so the day list [1, 3] shows "周"
            // followed by the first and third names, joined by "、".
            add(if (session.weekdays.isEmpty()) "未选日期"
            else "周" + session.weekdays.joinToString("、") { FitActivity.weekdayNames[it - 1] })
            // The reminder marker is appended only when a time is set.
            if (session.time.isNotEmpty()) add(session.time + if (session.remind) " 提醒" else "")
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(34.dp).background(tone.copy(alpha = 0.11f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            SFIcon(FitActivity.icon(session.activity, session.kind), tone, 18.dp)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // The activity and its minutes form the first line.
            Text("${session.activity} ${session.minutes} 分钟", style = tgBody(15, Medium), color = ArchivePalette.ink)
            // Empty parts, such as an empty intensity label, are dropped before joining, so no
            // stray separator appears.
            Text(
                meta.filter { it.isNotEmpty() }.joinToString(" · "),
                style = tgBody(12),
                color = if (mode == "daily" && session.weekdays.isEmpty()) MedPalette.tone else ArchivePalette.secondary,
            )
        }
        SFIcon("chevron.right", TG.inkSoft, 13.dp)
    }
}

/** 带标题的要点卡片。 */
@Composable
private fun BulletCard(title: String, bullets: List<String>, icon: String, color: Color) {
    // Draws a titled card with one bullet per string in `bullets`, using `color` for the icon,
    // title and bullets.
    Column(
        modifier = Modifier.fillMaxWidth().archiveCard(18.dp).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            SFIcon(icon, color, 14.dp)
            Text(title, style = tgBody(13, Semibold), color = color)
        }
        bullets.forEach { Bullet(it, color, tgBody(14).copy(lineHeight = 20.sp)) }
    }
}

// ---- 单条运动编辑 ----

@Composable
private fun SessionEditor(
    session: PlanSession,
    daily: Boolean,
    onDone: (PlanSession?) -> Unit,
    onClose: () -> Unit,
) {
    // Edits a local copy. Nothing reaches the caller until Done or delete calls `onDone`.
    val state = remember { mutableStateOf(session) }
    var value by state
    var pickingTime by remember { mutableStateOf(false) }
    if (pickingTime) {
        // An empty or unparseable time opens the picker at 19:00.
        val (hour, minute) = hm(value.time) ?: Pair(19, 0)
        // The picked time is stored zero-padded, for example 7 and 5 become "07:05".
        TGTimePicker(hour, minute, { h, m ->
            value = value.copy(time = "%02d:%02d".format(h, m))
        }, { pickingTime = false })
    }
    TGSheet(onClose, ArchivePalette.background) {
        // Done is disabled while the activity name is blank.
        SheetBar("编辑运动", onCancel = onClose, doneText = "完成", doneEnabled = value.activity.isNotBlank(), onDone = {
            val common = FitActivity.common.find { it.name == value.activity }
            onDone(value.copy(kind = common?.kind ?: FitActivity.kind(value.activity)))
            onClose()
        })
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Field("运动") {
                with(SessionActivityFieldContent(state)) { invoke() }
            }
            Field("时长") {
                with(SessionMinutesContent(state)) { invoke() }
            }
            Field("强度") {
                IntensityPicker(state)
            }
            // Weekday, time and reminder fields appear only in daily mode, because weekly plans
            // store none of them.
            if (daily) {
                Field("哪几天") {
                    WeekdayRow(state)
                }
                Field("时间与提醒") {
                    Text(
                        value.time.ifEmpty { "选择时间" },
                        style = tgBody(17), color = ArchivePalette.ink,
                        modifier = Modifier.tap { pickingTime = true },
                    )
                    // The reminder flag can be turned on without a time. SessionRow shows the
                    // reminder marker only when a time exists.
                    ToggleRow("提醒", value.remind) { value = value.copy(remind = it) }
                }
            }
            // Deleting reports null to the caller, which removes the session by id, and then
            // closes the editor.
            Text(
                "删除这一项",
                style = tgBody(17), color = TG.terracotta, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp).tap { onDone(null); onClose() }
                    .padding(vertical = 8.dp),
            )
        }
    }
}

/**
 * Lays out a small secondary-colored label above its content.
 */
@Composable
private fun Field(label: String, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(label, style = tgBody(13, Medium), color = ArchivePalette.secondary)
        content()
    }
}

/** 行内开关：整行可点。 */
@Composable
private fun ToggleRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // Both the row tap and the switch call `onChange` with the flipped value, so either one
    // toggles the setting.
    Row(
        modifier = Modifier.tap { onChange(!checked) },
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, style = tgBody(17), color = ArchivePalette.ink, modifier = Modifier.weight(1f))
        TGSwitch(checked, onChange)
    }
}
