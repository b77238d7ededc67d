package cn.mellatec.health.onboarding

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.mellatec.health.data.PersonalProfile
import cn.mellatec.health.data.ProfileLabels
import cn.mellatec.health.data.Store
import cn.mellatec.health.data.now
import cn.mellatec.health.ui.FlexWrap
import cn.mellatec.health.ui.FormRow
import cn.mellatec.health.ui.FormSection
import cn.mellatec.health.ui.PrimaryButton
import cn.mellatec.health.ui.Screen
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.TGTextField
import cn.mellatec.health.ui.TagChip
import cn.mellatec.health.ui.tap
import cn.mellatec.health.ui.tgBody

/** 健康问卷：逐项写进 PersonalProfile（编码取自 ProfileLabels）；完成后投影到档案字段并发布上下文。
 *  editing=true 为从档案页重新打开，带返回。 */
@Composable
fun QuestionnaireView(onDone: () -> Unit, editing: Boolean = false) {
    val db = Store.shared
    val p = remember { PersonalProfile.fetchOrCreate(db) }
    // PersonalProfile's fields are plain vars: every edit bumps rev so the form recomposes.
    var rev by remember { mutableIntStateOf(0) }
    rev
    fun edit(block: PersonalProfile.() -> Unit) { p.block(); rev++ }

    // When editing, the caller (QuestionnaireEditView) gives the one title bar.
    Screen(if (editing) "更新健康问卷" else "健康问卷", navBar = !editing, bottomBar = {
        Column(Modifier.padding(16.dp)) {
            PrimaryButton(if (editing) "保存" else "下一步") {
                p.questionnaireDone = true; p.updatedAt = now()
                p.projectToFields(db); p.publishContext()
                onDone()
            }
        }
    }) {
        FormSection("基本信息") {
            FormRow { Label("称呼"); TGTextField(p.displayName, { v -> edit { displayName = v } }, "怎么称呼你") }
            FormRow { Label("性别"); Choice(listOf("M" to "男", "F" to "女"), p.sex) { v -> edit { sex = v } } }
            NumberRow("出生年份", p.birthYear.toDouble(), "如 1985") { v -> edit { birthYear = v.toInt() } }
            NumberRow("身高 cm", p.heightCm, "如 170") { v -> edit { heightCm = v } }
            NumberRow("体重 kg", p.weightKg, "如 65") { v -> edit { weightKg = v } }
            NumberRow("腰围 cm", p.waistCm, "选填") { v -> edit { waistCm = v } }
            NumberRow("收缩压", p.bpSys.toDouble(), "高压，选填") { v -> edit { bpSys = v.toInt() } }
            NumberRow("舒张压", p.bpDia.toDouble(), "低压，选填", divider = false) { v -> edit { bpDia = v.toInt() } }
        }
        Multi("现患疾病", ProfileLabels.conditions, p.conditions) { v -> edit { conditions = v } }
        Multi("在服药物", ProfileLabels.medications, p.medications) { v -> edit { medications = v } }
        Multi("药物过敏", ProfileLabels.allergies, p.allergies) { v -> edit { allergies = v } }
        Multi("家族史", ProfileLabels.family, p.familyHistory) { v -> edit { familyHistory = v } }
        Single("吸烟", ProfileLabels.smokingStatus, p.smokingStatus) { v -> edit { smokingStatus = v } }
        if (p.smokingStatus == "current") {
            Single("每天吸烟量", ProfileLabels.smokingPerDay, p.smokingPerDay) { v -> edit { smokingPerDay = v } }
            Single("晨起第一支烟", ProfileLabels.firstCig, p.smokingFirstCig) { v -> edit { smokingFirstCig = v } }
        }
        Single("饮酒频率", ProfileLabels.alcoholFreq, p.alcoholFreq) { v -> edit { alcoholFreq = v } }
        if (p.alcoholFreq.isNotEmpty() && p.alcoholFreq != "never") {
            Single("每次饮酒量", ProfileLabels.alcoholPer, p.alcoholPerOccasion) { v -> edit { alcoholPerOccasion = v } }
            Single("一次 6 杯以上", ProfileLabels.binge, p.alcoholBinge) { v -> edit { alcoholBinge = v } }
        }
        FormSection("运动") {
            NumberRow("每周中高强度运动天数", p.activityDays.toDouble(), "0-7", divider = false) { v -> edit { activityDays = v.toInt().coerceIn(0, 7) } }
        }
        Single("每次运动时长", ProfileLabels.activityMinutes, p.activityMinutes) { v -> edit { activityMinutes = v } }
        Multi("运动方式", ProfileLabels.activityTypes, p.activityTypes) { v -> edit { activityTypes = v } }
        Single("每天久坐", ProfileLabels.sitting, p.sittingHours) { v -> edit { sittingHours = v } }
        Single("饮食结构", ProfileLabels.dietPattern, p.dietPattern) { v -> edit { dietPattern = v } }
        Multi("口味", ProfileLabels.dietFlags, p.dietFlags) { v -> edit { dietFlags = v } }
        Single("每周外食", ProfileLabels.eatOut, p.eatOutPerWeek) { v -> edit { eatOutPerWeek = v } }
        FormSection("饮食习惯") {
            FormRow { Label("每天吃蔬菜水果"); TGSwitch(p.vegFruitDaily) { v -> edit { vegFruitDaily = v } } }
            FormRow(showDivider = false) { Label("常吃夜宵"); TGSwitch(p.lateNightEating) { v -> edit { lateNightEating = v } } }
        }
        Single("睡眠时长", ProfileLabels.sleepHours, p.sleepHours) { v -> edit { sleepHours = v } }
        Single("睡眠质量", ProfileLabels.sleepQuality, p.sleepQuality) { v -> edit { sleepQuality = v } }
        Multi("职业暴露", ProfileLabels.exposure, p.occupationalExposure) { v -> edit { occupationalExposure = v } }
        Multi("健康目标", ProfileLabels.goals, p.goals) { v -> edit { goals = v } }
        Single("执行风格", ProfileLabels.adherence, p.adherenceStyle) { v -> edit { adherenceStyle = v } }
        Multi("不接受的方式", ProfileLabels.avoid, p.avoid) { v -> edit { avoid = v } }
        FormSection("已在做的") {
            FormRow(showDivider = false) { TGTextField(p.alreadyDoing, { v -> edit { alreadyDoing = v } }, "比如每天快走、在吃鱼油", multiline = true) }
        }
    }
}

/** 女性健康问卷：月经、孕期/哺乳、更年期、妇科病史。 */
@Composable
fun WomenQuestionnaireView(editing: Boolean, onDone: () -> Unit) {
    val db = Store.shared
    val p = remember { PersonalProfile.fetchOrCreate(db) }
    var rev by remember { mutableIntStateOf(0) }
    rev
    fun edit(block: PersonalProfile.() -> Unit) { p.block(); rev++ }

    Screen(if (editing) "更新女性健康" else "女性健康", navBar = !editing, bottomBar = {
        Column(Modifier.padding(16.dp)) {
            PrimaryButton(if (editing) "保存" else "下一步") {
                p.womenDone = true; p.updatedAt = now()
                p.projectToFields(db); p.publishContext()
                onDone()
            }
        }
    }) {
        Single("月经", ProfileLabels.menstrual, p.menstrual) { v -> edit { menstrual = v } }
        FormSection {
            FormRow(showDivider = false) { Label("孕期或哺乳期"); TGSwitch(p.pregnantOrNursing) { v -> edit { pregnantOrNursing = v } } }
        }
        Single("更年期", ProfileLabels.menopause, p.menopause) { v -> edit { menopause = v } }
        Multi("妇科病史", ProfileLabels.gyn, p.gynHistory) { v -> edit { gynHistory = v } }
    }
}

@Composable
private fun androidx.compose.foundation.layout.RowScope.Label(text: String) {
    Text(text, style = tgBody(15), color = TG.ink, modifier = Modifier.width(120.dp))
}

@Composable
private fun NumberRow(label: String, value: Double, hint: String, divider: Boolean = true, onChange: (Double) -> Unit) {
    // A blank or unreadable entry stores 0, which the profile treats as unknown.
    var text by remember { androidx.compose.runtime.mutableStateOf(if (value > 0) value.toString().removeSuffix(".0") else "") }
    FormRow(showDivider = divider) {
        Label(label)
        TGTextField(text, { v -> text = v; onChange(v.toDoubleOrNull() ?: 0.0) }, hint)
    }
}

/** 单选标签组：再点一次已选项即清空。 */
@Composable
private fun Choice(options: List<Pair<String, String>>, selected: String, onPick: (String) -> Unit) {
    FlexWrap {
        options.forEach { (code, label) ->
            Chip(label, code == selected) { onPick(if (code == selected) "" else code) }
        }
    }
}

@Composable
private fun ColumnScope.Single(title: String, options: List<Pair<String, String>>, selected: String, onPick: (String) -> Unit) {
    FormSection(title) { FormRow(showDivider = false) { Choice(options, selected, onPick) } }
}

/** 多选标签组；「无」写作 "none"，与其他选项互斥。 */
@Composable
private fun ColumnScope.Multi(title: String, options: List<Pair<String, String>>, selected: List<String>, onPick: (List<String>) -> Unit) {
    FormSection(title) {
        FormRow(showDivider = false) {
            FlexWrap {
                Chip("无", "none" in selected) { onPick(if ("none" in selected) emptyList() else listOf("none")) }
                options.forEach { (code, label) ->
                    val on = code in selected
                    Chip(label, on) { onPick(if (on) selected - code else selected - "none" + code) }
                }
            }
        }
    }
}

@Composable
private fun Chip(label: String, on: Boolean, onClick: () -> Unit) {
    Column(Modifier.tap(onClick = onClick)) {
        if (on) TagChip(label, fg = TG.white, bg = TG.sage, border = TG.sage)
        else TagChip(label, fg = TG.inkMed, bg = TG.white, border = TG.border)
    }
}
