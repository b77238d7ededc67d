package cn.mellatec.health.today

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.mellatec.health.data.FitActivity
import cn.mellatec.health.data.FitIntensity
import cn.mellatec.health.data.HealthLog
import cn.mellatec.health.data.HealthLogRules
import cn.mellatec.health.data.LogKind
import cn.mellatec.health.data.MedDoseLog
import cn.mellatec.health.data.MedSchedule
import cn.mellatec.health.data.Medication
import cn.mellatec.health.data.NutritionPlan
import cn.mellatec.health.medicine.TodayDoseList
import cn.mellatec.health.ui.ArchivePalette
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

/** 各 tab 的记录面板。点「记下」后把结构化 HealthLog 交给 onSave。 */
@Composable
private fun PanelView(
    kind: LogKind,
    meds: List<Medication>,
    doses: List<MedDoseLog>,
    plan: NutritionPlan?,
    onSave: (List<HealthLog>) -> Unit
) {
    // None of these remember calls has a key. As long as this panel stays at the same spot in the
    // composition, typed values survive recomposition, including when kind changes. Each tab's
    // fields therefore keep their own values.
    val sysText = remember { mutableStateOf("") }
    val diaText = remember { mutableStateOf("") }
    val glucoseText = remember { mutableStateOf("") }
    val fasting = remember { mutableStateOf(true) }
    val weightText = remember { mutableStateOf("") }
    val sleepHours = remember { mutableDoubleStateOf(7.0) }
    val sleepQinx = remember { mutableIntStateOf(1) }          // 0好/1一般/2差
    val symptoms = remember { mutableStateOf(setOf<String>()) }
    val sevInx = remember { mutableIntStateOf(1) }             // 1轻微/2明显/3严重
    // The default activity is saved as-is even if no chip is tapped. If it is not among the first
    // 8 shown, no chip appears highlighted.
    val activity = remember { mutableStateOf("快走") }
    val fitMinutes = remember { mutableIntStateOf(30) }
    // This stores an enum name, not a label. FitIntensity.of looks it up for the talk-test hint,
    // and the same string is saved with the exercise log.
    val fitIntensity = remember { mutableStateOf("moderate") }
    val meal = remember { mutableStateOf(defaultMeal()) }
    val eatenText = remember { mutableStateOf("") }
    val eatenPicks = remember { mutableStateOf(setOf<String>()) }

    Column(
        modifier = Modifier.fillMaxWidth()
            .background(kind.color.copy(alpha = 0.06f), RoundedCornerShape(22.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        when (kind) {
            LogKind.bp -> {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    NumberField("收缩压（高压）", sysText.value, Modifier.weight(1f)) { sysText.value = it }
                    Text("/", style = tgTitle(24, FontWeight.Normal), color = ArchivePalette.secondary)
                    NumberField("舒张压（低压）", diaText.value, Modifier.weight(1f)) { diaText.value = it }
                }
                Text("单位 mmHg", style = tgBody(12), color = ArchivePalette.secondary)
                // The values are re-parsed on every recomposition. The button is enabled only when
                // both parse, so the ?: 0.0 fallbacks only satisfy the nullable type and are never
                // saved.
                val sysV = sysText.value.toDoubleOrNull(); val diaV = diaText.value.toDoubleOrNull()
                MedPrimaryButton("记下", enabled = sysV != null && diaV != null) {
                    // A reading is saved as two logs under the same name, systolic first, told
                    // apart by their third field.
                    onSave(listOf(
                        HealthLog("bp", "血压", "收缩压", sysV ?: 0.0, 0.0, "mmHg"),
                        HealthLog("bp", "血压", "舒张压", diaV ?: 0.0, 0.0, "mmHg")
                    ))
                }
            }
            LogKind.glucose -> {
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
                    Text(" ${HealthLogRules.fmt(sleepHours.value)} ", style = tgTitle(28, Semibold), color = TG.ink)
                    Text("小时", style = tgBody(15), color = ArchivePalette.ink)
                    Spacer(Modifier.weight(1f))
                    TGStepper(
                        onMinus = { sleepHours.value = max(0.0, sleepHours.value - 0.5) },
                        onPlus = { sleepHours.value = min(16.0, sleepHours.value + 0.5) }
                    )
                }
                SegmentedPicker(
                    options = listOf(0 to "睡得好", 1 to "一般", 2 to "睡得差"),
                    selected = sleepQinx.value, onSelect = { sleepQinx.value = it }
                )
                // Always enabled. Without any edits this saves 7 h with quality 1. The quality
                // index goes in the second number field.
                MedPrimaryButton("记下") {
                    onSave(
                        listOf(HealthLog(
                            "sleep", "睡眠", "日常睡眠", sleepHours.value, sleepQinx.value.toDouble(),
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
                    // A tap saves at once, with no confirm button. The score is index + 1, so 😣 is
                    // 1 and 😄 is 5, and the label comes from that same score.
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
                GridChips(symptomOptions, symptoms.value, LogKind.symptom.color) { o ->
                    symptoms.value = if (o in symptoms.value) symptoms.value - o else symptoms.value + o
                }
                SegmentedPicker(
                    options = listOf(1 to "轻微", 2 to "明显", 3 to "严重"),
                    selected = sevInx.value, onSelect = { sevInx.value = it }
                )
                MedPrimaryButton("记下", enabled = symptoms.value.isNotEmpty()) {
                    onSave(
                        symptoms.value.map { s ->
                            HealthLog(
                                "symptom", s, "症状等级", sevInx.value.toDouble()
                            )
                        }
                    )
                }
            }
            LogKind.med -> {
                val slots = MedSchedule.slots(meds)
                // Two empty cases get different text: an empty medicine box, versus medicines with
                // no slots today. This panel has no save button, because doses are handled inside
                // TodayDoseList.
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
                // This is remembered inside the diet branch, so the requester belongs to this
                // branch.
                val focus = remember { FocusRequester() }
                // 点整个白框都能把焦点交给输入框
                Box(
                    Modifier.fillMaxWidth()
                        .background(Color.White, RoundedCornerShape(14.dp))
                        .focusOnTap(focus)
                        .padding(12.dp)
                ) {
                    // The placeholder and the field share the Box's top-start corner. The hint
                    // shows only while the text is completely empty.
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
                // Whitespace-only text does not count. When this is false there is nothing to
                // save.
                val picked = eatenPicks.value.isNotEmpty() || eatenText.value.isNotBlank()
                MedPrimaryButton("记下", enabled = picked) {
                    // Each picked list item is one log with value 1.0 and unit 餐. Free text adds
                    // at most one more log, with value 0, no unit and detailKey "eatable". It is
                    // saved without trimming.
                    val lines = eatenPicks.value.map { r ->
                        HealthLog("diet", HealthLogRules.DIET_LOG_NAME, r, 1.0, 0.0, "餐", meal.value)
                    } + if (eatenText.value.isNotBlank()) {
                        listOf(
                            HealthLog(
                                "diet", HealthLogRules.DIET_LOG_NAME, eatenText.value, 0.0, 0.0, null, meal.value,
                                detailKey = "eatable"
                            )
                        )
                    } else emptyList()
                    onSave(lines)
                }
            }
            LogKind.exercise -> {
                // Only the first 8 common activities are shown, in rows of 4. With 6 items the
                // rows are 4 and 2, and because each cell has weight(1f), the two cells in the
                // short row each fill half the width.
                for (row in FitActivity.common.take(8).chunked(4)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        row.forEach { a ->
                            val picked = activity.value == a.name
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
                    TGStepper(
                        onMinus = { fitMinutes.value = max(5, fitMinutes.value - 5) },
                        onPlus = { fitMinutes.value = min(240, fitMinutes.value + 5) }
                    )
                }
                SegmentedPicker(
                    options = FitIntensity.entries.map { it.name to it.label },
                    selected = fitIntensity.value, onSelect = { fitIntensity.value = it }
                )
                Text(
                    FitIntensity.of(fitIntensity.value).talkTest,
                    style = tgBody(12), color = ArchivePalette.secondary
                )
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
            // Note has no inputs, so only the tinted container is drawn.
            LogKind.note -> {}
        }
    }
}
