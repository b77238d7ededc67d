/*
 * Renders an editor for one Medication's schedule and writes every change straight into that
 * object's mutable fields. Each user action runs through edit(), which applies the change, calls
 * Store.shared.touch() and clears the prefilled flag through the caller's callback. Times are kept
 * as "HH:mm" strings in med.timesRaw. setCount and addTime rebuild that list sorted, while tapping
 * a time opens TGTimePicker on that index and the picked time is sorted in. Two local states,
 * editingIndex and showDate, decide which picker dialog is shown above the form.
 */
package cn.mellatec.health.medicine

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import cn.mellatec.health.data.MealTiming
import cn.mellatec.health.data.MedSchedule
import cn.mellatec.health.data.Medication
import cn.mellatec.health.data.Store
import cn.mellatec.health.data.fmtNum
import cn.mellatec.health.data.hm
import cn.mellatec.health.data.startMillis
import cn.mellatec.health.data.toLocalDate
import cn.mellatec.health.onboarding.TGSwitch
import cn.mellatec.health.ui.ArchivePalette
import cn.mellatec.health.ui.MedPalette
import cn.mellatec.health.ui.SFIcon
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.TGDatePicker
import cn.mellatec.health.ui.TGStepper
import cn.mellatec.health.ui.TGTimePicker
import cn.mellatec.health.ui.SegmentedPicker
import cn.mellatec.health.ui.hex
import cn.mellatec.health.ui.Medium
import cn.mellatec.health.ui.Semibold
import cn.mellatec.health.ui.tap
import cn.mellatec.health.ui.tgBody
import cn.mellatec.health.ui.tgTitle

import java.time.format.DateTimeFormatter
import kotlin.math.max
import kotlin.math.min

/**
 * Choices for the dose-unit dropdown; picking one stores the string itself in med.doseUnit.
 */
private val units = listOf("片", "粒", "袋", "毫升", "滴", "喷", "贴", "支", "丸")
/**
 * Preset course lengths in days, where 0 is shown as the long-term option; any other durationDays
 * value gets its own selected chip.
 */
private val courses = listOf(0, 3, 7, 14, 30)

@Composable
fun MedScheduleEditor(med: Medication, prefilled: Boolean = false, onPrefilledChange: (Boolean) -> Unit = {}) {
    // The value is read only so this composable observes the store's version. med's fields are
    // changed in place below, and each change is followed by Store.shared.touch().
    @Suppress("UNUSED_VARIABLE") val v = Store.shared.version
    // Label colour is dimmed to secondary while the values are still prefilled and unconfirmed.
    val lbl = if (prefilled) ArchivePalette.secondary else ArchivePalette.ink
    // Index into med.timesRaw of the time being edited; null means no time picker is shown.
    var editingIndex by remember { mutableStateOf<Int?>(null) }
    var showDate by remember { mutableStateOf(false) }

    val idx = editingIndex
    if (idx != null) {
        // Falls back to 08:00 when the index is past the end of the list or the stored string
        // doesn't parse with hm.
        val initial = med.timesRaw.getOrNull(idx)?.let { hm(it) } ?: (8 to 0)
        TGTimePicker(initial.first, initial.second, onPick = { h, m ->
            edit(prefilled, onPrefilledChange) {
                // The index is checked again because the list may have shrunk while the picker was
                // open, for example after a count chip or a remove button was tapped.
                if (idx < med.timesRaw.size) {
                    med.timesRaw[idx] = "%02d:%02d".format(h, m); med.timesRaw.sort()
                }
            }
        }, onDismiss = {
            editingIndex = null
        })
    }
    if (showDate) {
        // The picker gets the stored millis as a LocalDate, and a confirmed day is stored back as
        // that day's start in millis.
        TGDatePicker(med.startDate.toLocalDate(), onPick = { d ->
            edit(prefilled, onPrefilledChange) { med.startDate = d.startMillis() }
        }, onDismiss = { showDate = false })
    }

    Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
        // Prefill banner
        AnimatedVisibility(visible = prefilled) {
            // Tapping the trailing confirm text only clears the prefilled flag, with no store
            // touch. Any edit made through edit() clears the flag as well.
            Row(
                Modifier.fillMaxWidth().background(MedPalette.tint, RoundedCornerShape(12.dp)).padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top
            ) {
                SFIcon("doc.text.magnifyingglass", MedPalette.tone, 16.dp, Modifier.padding(top = 1.dp))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text("已按说明书预填", color = ArchivePalette.ink, style = tgBody(14, Semibold))
                    Text("医生开的用法可能不同，请逐项核对。浅色的是预填的值。", color = ArchivePalette.secondary, style = tgBody(12))
                }
                Text("核对无误", color = ArchivePalette.accent, style = tgBody(13, Semibold),
                    modifier = Modifier.tap { onPrefilledChange(false) })
            }
        }

        // mode
        SegmentedPicker(listOf(false to "按时服用", true to "需要时服用"), med.asNeeded) { new ->
            edit(prefilled, onPrefilledChange) { med.asNeeded = new }
        }

        // Switching to as-needed hides the times, course and reminder sections but leaves
        // timesRaw, durationDays and remind unchanged.
        if (!med.asNeeded) {
            // times per day
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                MsTitle("每天几次")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Only counts 1 to 4 have chips, so with 5 or 6 times (reachable through the
                    // add button) no chip appears selected.
                    for (n in 1..4) {
                        MsChip(prefilled, "$n 次", med.timesRaw.size == n) {
                            edit(prefilled, onPrefilledChange) { setCount(med, n) }
                        }
                    }
                }
            }

            // times list
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                MsTitle("服药时间")
                // Iterates over a copy so a remove tap that mutates timesRaw can't disturb this
                // loop. Each row's index i refers to that snapshot, which is why the removal is
                // guarded by the list size.
                med.timesRaw.toList().forEachIndexed { i, t ->
                    Row(
                        Modifier.fillMaxWidth().background(TG.cream, RoundedCornerShape(12.dp))
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(Modifier.width(22.dp), contentAlignment = Alignment.TopStart) { SFIcon(timeIcon(t), MedPalette.tone, 18.dp) }
                        Spacer(Modifier.width(8.dp))
                        Text(timeLabel(t), color = lbl, style = tgBody(15))
                        Spacer(Modifier.weight(1f))
                        // Tapping the time sets editingIndex, which opens the picker on the next
                        // composition.
                        Text(t, style = tgBody(17), color = ArchivePalette.ink,
                            modifier = Modifier.alpha(if (prefilled) 0.6f else 1f)
                                .background(hex("767680").copy(alpha = 0.12f), RoundedCornerShape(8.dp))
                                .tap { editingIndex = i }
                                .padding(horizontal = 11.dp, vertical = 6.dp))
                        Spacer(Modifier.width(10.dp))
                        Box(
                            Modifier.size(28.dp).tap {
                                edit(prefilled, onPrefilledChange) { if (i < med.timesRaw.size) med.timesRaw.removeAt(i) }
                            },
                            contentAlignment = Alignment.Center
                        ) { SFIcon("minus.circle.fill", TG.inkFaint, 22.dp) }
                    }
                }
                // The add button is hidden once six times exist, so this control never grows the
                // list past six.
                if (med.timesRaw.size < 6) {
                    // The colour is read during composition and captured by the draw lambda below.
                    val borderColor = ArchivePalette.border
                    Row(
                        Modifier.fillMaxWidth()
                            .drawBehind {
                                drawRoundRect(
                                    color = borderColor, cornerRadius = CornerRadius(12.dp.toPx()),
                                    style = Stroke(width = 1.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx())))
                                )
                            }
                            .tap { edit(prefilled, onPrefilledChange) { addTime(med) } }
                            .padding(vertical = 10.dp),
                        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
                    ) {
                        SFIcon("plus", ArchivePalette.accent, 15.dp)
                        Spacer(Modifier.width(6.dp))
                        Text("添加时间", color = ArchivePalette.accent, style = tgBody(14, Medium))
                    }
                }
            }
        }

        // dose
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            MsTitle("每次用量")
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Dose steps by 0.5 and is clamped to the range 0.5 to 20. For example, 1.0 minus
                // gives 0.5, and a second minus leaves 0.5.
                StepCircle("minus") { edit(prefilled, onPrefilledChange) { med.doseAmount = max(0.5, med.doseAmount - 0.5) } }
                Text(fmtNum(med.doseAmount), Modifier.widthIn(min = 54.dp),
                    color = lbl, style = tgTitle(20, Semibold), textAlign = TextAlign.Center)
                StepCircle("plus") { edit(prefilled, onPrefilledChange) { med.doseAmount = min(20.0, med.doseAmount + 0.5) } }
                Spacer(Modifier.weight(1f).widthIn(min = 12.dp))
                // Open state for this dropdown only; choosing a unit goes through edit(), while
                // dismissing just closes the menu.
                var unitMenuOpen by remember { mutableStateOf(false) }
                Box {
                    Row(
                        Modifier.background(TG.cream, CircleShape).tap { unitMenuOpen = true }
                            .padding(horizontal = 14.dp, vertical = 9.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(med.doseUnit, color = lbl, style = tgBody(15, Medium))
                        SFIcon("chevron.up.chevron.down", lbl, 11.dp)
                    }
                    TGMenu(unitMenuOpen, onDismiss = { unitMenuOpen = false }, items = units.map { u -> u to { edit(prefilled, onPrefilledChange) { med.doseUnit = u } } })
                }
            }
        }

        // meal timing
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            MsTitle("和吃饭的关系")
            // Meal options are laid out in rows of three equal-width chips. The enum's name string
            // is what gets stored in med.meal and compared for selection.
            MealTiming.entries.chunked(3).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    for (t in row) {
                        MsChip(prefilled, t.label, med.meal == t.name, Modifier.weight(1f)) { edit(prefilled, onPrefilledChange) { med.meal = t.name } }
                    }
                }
            }
        }

        if (!med.asNeeded) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                MsTitle("疗程")
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        for (d in courses) {
                            MsChip(prefilled, if (d == 0) "长期" else "$d 天", med.durationDays == d) { edit(prefilled, onPrefilledChange) { med.durationDays = d } }
                        }
                        // A duration outside the presets, such as 6 after stepping down from 7, is
                        // shown as an extra selected chip whose tap does nothing.
                        if (med.durationDays !in courses) MsChip(prefilled, "${med.durationDays} 天", true) {}
                    }
                    // The day stepper only appears for a fixed course. It clamps to 1 to 365 and
                    // disables each button at its bound, so it never steps back to 0 (long-term).
                    if (med.durationDays > 0) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("共 ${med.durationDays} 天", color = ArchivePalette.ink, style = tgBody(14), modifier = Modifier.weight(1f))
                            TGStepper(
                                { edit(prefilled, onPrefilledChange) { med.durationDays = max(1, med.durationDays - 1) } },
                                { edit(prefilled, onPrefilledChange) { med.durationDays = min(365, med.durationDays + 1) } },
                                med.durationDays > 1, med.durationDays < 365,
                            )
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("开始日期", color = ArchivePalette.ink, style = tgBody(14), modifier = Modifier.weight(1f))
                        Text(med.startDate.toLocalDate().format(DateTimeFormatter.ofPattern("yyyy年M月d日")),
                            style = tgBody(15), color = ArchivePalette.ink,
                            modifier = Modifier.background(hex("767680").copy(alpha = 0.12f), RoundedCornerShape(8.dp))
                                .tap { showDate = true }
                                .padding(horizontal = 11.dp, vertical = 6.dp))
                    }
                }
            }
            // Both the row tap and the switch toggle remind directly with touch(). They bypass
            // edit(), so they don't clear the prefilled flag. The note field below behaves the
            // same way.
            Row(
                Modifier.tap { med.remind = !med.remind; Store.shared.touch() },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text("按时提醒我", color = ArchivePalette.ink, style = tgBody(15, Medium))
                    Text("到点推送通知，并出现在「健康计划」的今日用药里", color = ArchivePalette.secondary, style = tgBody(12))
                }
                TGSwitch(med.remind) { med.remind = it; Store.shared.touch() }
            }
        }

        // note
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            MsTitle("备注")
            MedTextField(med.note, { med.note = it; Store.shared.touch() },
                "如：和降压药间隔 2 小时",
                Modifier.fillMaxWidth().background(TG.cream, RoundedCornerShape(12.dp)).padding(12.dp),
                tgBody(15), false, 3)
        }
    }
}

/**
 * The order is mutation first, then touch, then un-prefill, so the store sees the new value before
 * the caller reacts to the flag change.
 */
private fun edit(prefilled: Boolean, onPrefilledChange: (Boolean) -> Unit, action: () -> Unit) {
    action(); Store.shared.touch(); if (prefilled) onPrefilledChange(false)
}

/**
 * A selected chip gets the accent fill, at 45% alpha while prefilled. An unselected chip uses
 * cream with ink text.
 */
@Composable
private fun MsChip(prefilled: Boolean, text: String, sel: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier.background(if (sel) ArchivePalette.accent.copy(alpha = if (prefilled) 0.45f else 1f) else TG.cream, CircleShape)
            .tap { onClick() }
            .padding(horizontal = 14.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = if (sel) Color.White else ArchivePalette.ink,
            style = tgBody(14, if (sel) Semibold else FontWeight.Normal),
            maxLines = 1)
    }
}

@Composable
private fun MsTitle(s: String) {
    Text(s, color = ArchivePalette.secondary, style = tgBody(13, Medium))
}

/**
 * A longer list keeps its first n entries. An empty list takes MedSchedule.defaultTimes(n).
 * Otherwise default times not already present are appended until n is reached. If every default is
 * already present, the list can end shorter than n. The result is always sorted, so string order
 * equals clock order for "HH:mm".
 */
private fun setCount(med: Medication, n: Int) {
    var list = med.timesRaw.toMutableList()
    if (list.size > n) list = list.take(n).toMutableList()
    else if (list.isEmpty()) list = MedSchedule.defaultTimes(n).toMutableList()
    else for (t in MedSchedule.defaultTimes(n)) { if (list.size < n && !list.contains(t)) list.add(t) }
    med.timesRaw = list.sorted().toMutableList()
}

private fun addTime(med: Medication) {
    // After sorting, the last entry is the latest time. An empty list starts from 07:00, so its
    // first added time is 11:00.
    val last = med.timesRaw.lastOrNull()?.let { hm(it) } ?: (7 to 0)
    var (h, m) = last
    // New time is four hours after the latest, capped at 23. For example, "20:00" gives min(23,
    // 24) = 23, so "23:00". If "23:00" already exists, the minutes shift by 30 to give "23:30".
    h = min(23, h + 4)
    var nt = "%02d:%02d".format(h, m)
    if (nt in med.timesRaw) nt = "%02d:%02d".format(h, (m + 30) % 60)
    // With both taken (23:00 and 23:30), no time is added.
    if (nt !in med.timesRaw) med.timesRaw = (med.timesRaw + nt).sorted().toMutableList()
}

/**
 * Maps the hour to a time-of-day label. For example, "07:30" falls in 4..9 and gets the morning
 * label. Hours 21 to 3 get the bedtime label, and an unparseable string gives an empty label.
 */
private fun timeLabel(t: String): String { val (h, _) = hm(t) ?: return ""; return when (h) { in 4..9 -> "早上"; in 10..13 -> "中午"; in 14..17 -> "下午"; in 18..20 -> "晚上"; else -> "睡前" } }
/**
 * Icon bands differ from the label bands: hour 17 shows the sunset icon while timeLabel still
 * calls it afternoon. Unparseable input shows a plain clock.
 */
private fun timeIcon(t: String): String { val (h, _) = hm(t) ?: return "clock"; return when (h) { in 4..9 -> "sunrise"; in 10..16 -> "sun.max"; in 17..20 -> "sunset"; else -> "moon.stars" } }

/**
 * A round 38dp tap target used by the dose minus and plus controls.
 */
@Composable
private fun StepCircle(icon: String, onClick: () -> Unit) {
    Box(
        Modifier.size(38.dp).background(TG.cream, CircleShape).tap { onClick() },
        contentAlignment = Alignment.Center
    ) { SFIcon(icon, ArchivePalette.ink, 16.dp) }
}
