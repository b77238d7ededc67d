package cn.mellatec.health.today

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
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
import cn.mellatec.health.ui.TG
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.LocalTime

private object RecordKinds {
    const val DIET = "饮食"
    const val WEIGHT = "体重"
    const val SYMPTOM = "症状"
    const val MED = "用药"
    const val EXERCISE = "运动"
}

private val symptomOptions = listOf("头痛", "头晕", "乏力", "失眠", "胃不适", "咳嗽", "发烧", "心慌", "腰背痛", "关节痛")

/// 餐次缺省：按当前时间

private fun defaultMeal(): String {
    val h = LocalTime.now().hour
    // Hours outside the three meal windows (15–16 and 21–3) fall to 加餐, e.g. 15:30 gives 加餐.
    return when { h in 4..9 -> "早餐"; h in 10..14 -> "午餐"; h in 17..20 -> "晚餐"; else -> "加餐" }
}

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun RecordSheet(launch: RecordLaunch, onDismiss: () -> Unit) {
    val store = Store.shared
    val allMeds = query { meds.sortedBy { med -> med.createdAt } }
    val activePlan = query { nutritionPlans.filter { p -> p.active }.maxByOrNull { p -> p.createdAt } }
    // Only dose logs whose day matches today's dayKey are listed under 今日.
    val logs = query { doseLogs.filter { log -> log.day == MedSchedule.dayKey() } }

    var text by remember { mutableStateOf("") }
    var kind by remember { mutableStateOf(launch.kind) }
    var saving by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<LogParseResult?>(null) }
    var createdDoses by remember { mutableStateOf<List<MedDoseLog>>(emptyList()) }
    var createdWorkouts by remember { mutableStateOf<List<Workout>>(emptyList()) }
    var skipped by remember { mutableStateOf<List<Pair<HealthLog, Workout>>>(emptyList()) }

    val speech = remember { SpeechInput() }
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val focusRequester = remember { FocusRequester() }
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Parses the entered text and keeps what was stored for display in the sheet.
    fun submitText(source: String) {
        // Recording stops first so the last transcript has already been copied into text before it
        // is read below.
        speech.stop()
        focusManager.clearFocus()
        // The entry is read from text, not from source; source only tags where the entry came
        // from. Leading spaces added by the symptom chips are trimmed here.
        val clean = text.trim()
        // The saving flag blocks a second submit while one is still in flight, such as a voice
        // auto-submit racing the button.
        if (clean.isEmpty() || saving) return
        saving = true
        scope.launch {
            try {
                val outcome = store.recordText(clean, source)
                result = outcome.result
                createdDoses = outcome.doses
                createdWorkouts = outcome.workouts
                skipped = outcome.skipped
                // The field is cleared only after recordText returns, so a failed save keeps what
                // was typed.
                text = ""
                // The sheet expands to full height so the results listed below are visible.
                sheetState.expand()
            } finally {
                // Resetting in finally re-enables the button even when recordText throws.
                saving = false
            }
        }
    }

    LaunchedEffect(Unit) {
        if (launch.voice) speech.start()
        else if (launch.kind == null) {
            // The delay gives the text field time to attach before it is focused; runCatching
            // absorbs the failure if it still isn't attached.
            delay(350)
            runCatching { focusRequester.requestFocus() }
        }
    }

    var wasRecording by remember { mutableStateOf(false) }
    // Auto-submit fires only on the falling edge of recording (true to false), and only for sheets
    // opened by voice. Typed sessions wait for the button.
    LaunchedEffect(speech.recording) {
        if (wasRecording && !speech.recording && text.isNotBlank()) {
            if (launch.voice) submitText("voice")
        }
        // wasRecording must be updated after the check above, or the edge would never be seen.
        wasRecording = speech.recording
    }
    LaunchedEffect(speech.transcript) {
        // An empty transcript is ignored so starting a new recording doesn't wipe the field. A
        // non-empty one replaces whatever was typed.
        if (speech.transcript.isNotEmpty()) text = speech.transcript
    }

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
        contentWindowInsets = { WindowInsets.ime },
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(14.dp),
        ) {
            // 1) 大标题
            Text(when (kind) { "餐后体重" -> "餐后体重"; null -> "快速记录"; else -> kind!! },
                style = MaterialTheme.typography.headlineMedium)

            // 2) 选择类型胶囊（kind 为 null 时显示）
            if (kind == null) {
                KindPicker(requester = focusRequester) { kind = it }
            } else {
                // 3) 生成摘要段落
                SummaryText(kind)
            }

            // 4a) 用药模式：多药勾选
            if (kind == RecordKinds.MED && allMeds.isNotEmpty()) {
                MedPickerSection(allMeds, text) { text = it }
            }

            // 4b) 症状模式：选项卡 + 点选填入
            if (kind == RecordKinds.SYMPTOM) {
                Text("症状", style = MaterialTheme.typography.bodyMedium, color = TG.inkSoft)
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
                    verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
                ) {
                    symptomOptions.forEach { opt ->
                        InputChip(selected = false, onClick = { text = "$text $opt"; focusRequester.requestFocus() },
                            label = { Text(opt) })
                    }
                }
            }

            // 5) 今日 / 最近（按类型）
            if (kind == RecordKinds.MED && logs.isNotEmpty()) {
                Text("今日", style = MaterialTheme.typography.bodyMedium, color = TG.inkSoft)
                logs.forEach { log ->
                    val med = allMeds.find { m -> m.id == log.medicationId }
                    Surface(
                        color = ArchivePalette.card,
                        shape = RoundedCornerShape(16.dp),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // A medication that is no longer in the list shows as 药物, and any
                            // status not matched here shows as 跳过.
                            Text("${med?.name ?: "药物"} · ${when (log.status) {"taken"->"已服用";"partial"->"部分";"leftFood"->"没吃完";else->"跳过"}}")
                        }
                    }
                }
            } else if (kind == RecordKinds.EXERCISE && createdWorkouts.isNotEmpty()) {
                Text("最近", style = MaterialTheme.typography.bodyMedium, color = TG.inkSoft)
                createdWorkouts.forEach { w ->
                    RecordGlassCard {
                        Row { Text(w.name); Spacer(Modifier.weight(1f)); Text("${w.durationMinutes} 分钟", style = MaterialTheme.typography.bodySmall, color = ArchivePalette.secondary) }
                    }
                }
            } else if (kind == RecordKinds.DIET && activePlan != null) {
                Text("今日目标 ${activePlan.calorieTarget} 千卡", style = MaterialTheme.typography.bodySmall, color = ArchivePalette.secondary)
            }

            // 6) 输入框
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                placeholder = { Text(if (kind == null) "打字，或像朋友一样说说……" else placeholderFor(kind)) },
                modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
            )
            Row(horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp)) {
                OutlinedButton(onClick = { if (speech.recording) speech.stop() else speech.start() }) {
                    Text(if (speech.recording) "停止" else "语音")
                }
                Button(onClick = { submitText("text") }, enabled = !saving && text.isNotBlank()) {
                    Text("记录")
                }
                // hide() suspends until the sheet has animated away, and only then is onDismiss
                // called.
                TextButton(onClick = { scope.launch { sheetState.hide(); onDismiss() } }) {
                    Text("完成")
                }
            }

            // 7) 本次记录结果
            result?.let { Text(it.title, style = MaterialTheme.typography.titleMedium, color = ArchivePalette.accent) }
            createdDoses.forEach { dose ->
                val med = allMeds.find { m -> m.id == dose.medicationId }
                Text("${med?.name ?: "药物"} · 已记录", style = MaterialTheme.typography.bodySmall, color = ArchivePalette.secondary)
            }
            if (skipped.isNotEmpty()) {
                Text("跳过 ${skipped.size} 条", style = MaterialTheme.typography.bodySmall, color = TG.inkSoft)
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
private fun KindPicker(
    requester: FocusRequester = remember { FocusRequester() },
    onPick: (String) -> Unit,
) {
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
        maxItemsInEachRow = Int.MAX_VALUE,
    ) {
        listOf(RecordKinds.DIET, RecordKinds.WEIGHT, RecordKinds.SYMPTOM, RecordKinds.MED, RecordKinds.EXERCISE).forEach { kind ->
            InputChip(
                selected = false,
                onClick = { onPick(kind); requester.requestFocus() },
                label = { Text(kind) },
            )
        }
    }
}

@Composable
private fun SummaryText(kind: String?) {
    if (kind == null) return
    val t = when (kind) {
        RecordKinds.DIET -> "记录这餐"
        RecordKinds.WEIGHT -> "记录体重"
        RecordKinds.SYMPTOM -> "记录症状"
        RecordKinds.MED -> "记录用药"
        RecordKinds.EXERCISE -> "记录运动"
        else -> return
    }
    Text(t, style = MaterialTheme.typography.bodyMedium, color = ArchivePalette.secondary)
}

private fun placeholderFor(kind: String?): String = when (kind) {
    RecordKinds.DIET -> "说说你吃了什么，AI 帮你估算营养"
    RecordKinds.WEIGHT -> "体重 kg，餐后体重请在前面加“餐后”"
    RecordKinds.SYMPTOM -> "说说不舒服，或在上方选项点击填入"
    RecordKinds.MED -> "勾选要记录的药物，正常服用。要记录其他用药情况，可点击“部分服用”按钮记录"
    RecordKinds.EXERCISE -> "说说你做了什么运动，共多少分钟"
    else -> "说说你想记录什么"
}

@Composable
private fun MedPickerSection(
    allMeds: List<Medication>,
    entry: String,
    onEntryChange: (String) -> Unit,
) {
    Column(verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)) {
        allMeds.forEach { med ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = entry.contains(med.name),
                    onCheckedChange = { checked -> onEntryChange(
                        if (checked) "${if (entry.endsWith("，") || entry.isBlank()) entry else "$entry，"}${med.name}"
                        else entry.replace(med.name, "").replace("，，", "，").trim('，')
                    ) },
                )
                Column(modifier = Modifier.weight(1f)) {
                    Text(med.name, style = MaterialTheme.typography.bodyLarge)
                    Text(buildList { if (med.dosage.isNotBlank()) add(med.dosage); add(med.frequency.label) }.joinToString(" · "), style = MaterialTheme.typography.bodySmall, color = ArchivePalette.secondary)
                }
            }
        }
    }
}

@Composable
private fun RecordGlassCard(onClick: (() -> Unit)? = null, content: @Composable () -> Unit) {
    ElevatedCard(
        onClick = onClick ?: {},
        enabled = onClick != null,
        colors = CardDefaults.elevatedCardColors(containerColor = ArchivePalette.card),
        shape = RoundedCornerShape(16.dp),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Box(modifier = Modifier.padding(14.dp)) { content() }
    }
}
