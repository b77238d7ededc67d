/*
 * Renders today's medication doses as a timeline of time rows, where each row lists the medicines
 * due at that time. Slots are grouped and sorted by their time string. Each slot looks up its log
 * through MedSchedule.log against the logs passed in, and tapping a dose calls MedSchedule.toggle.
 * The list shows new log state only when it is recomposed with updated logs. hmOf formats a log's
 * taken timestamp for the subtitle line.
 */
package cn.mellatec.health.medicine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import cn.mellatec.health.data.DoseSlot
import cn.mellatec.health.data.MealTiming
import cn.mellatec.health.data.MedDoseLog
import cn.mellatec.health.data.MedSchedule
import cn.mellatec.health.data.doseText
import cn.mellatec.health.data.mealTiming
import cn.mellatec.health.data.toLocalDateTime
import cn.mellatec.health.ui.ArchivePalette
import cn.mellatec.health.ui.CheckCircle
import cn.mellatec.health.ui.MedPalette
import cn.mellatec.health.ui.RowDivider
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.Medium
import cn.mellatec.health.ui.Semibold
import cn.mellatec.health.ui.tap
import cn.mellatec.health.ui.tgBody
import cn.mellatec.health.ui.tgTitle
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/** 今日剂量清单：按服药时刻从早到晚分组展示全部剂量；点整行切换该剂量的服药记录。
 *  已服项灰显划线并显示实际服药时间；某时刻未全部服完且时刻已过时，时刻列标色警示；
 *  未服项副行显示剂量与餐次。 */
@Composable
fun TodayDoseList(slots: List<DoseSlot>, logs: List<MedDoseLog>) {
    // The group keys are "HH:mm" strings, so the sorted map orders them as text, for example
    // "07:30" before "12:00". That text order matches clock order only while the hours are
    // zero-padded.
    val byTime = slots.groupBy { it.time }.toSortedMap().entries.toList()
    // The current time is read once per composition, so the late colouring changes only when the
    // list recomposes.
    val nowHm = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))
    Column {
        // Destructuring each map entry gives the time key and the slots due at that time.
        byTime.forEachIndexed { timeIdx, (time, group) ->
            if (timeIdx > 0) RowDivider(70.dp)
            Row(
                Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // A group counts as taken only when every slot in it has a log. A group is never
                // empty because groupBy creates a key only for slots that exist.
                val groupTaken = group.all { MedSchedule.log(it, logs) != null }
                // This is a string comparison. With time "08:00", the group is late at "08:01" but
                // not at "08:00" itself.
                val isLate = !groupTaken && time < nowHm
                Text(
                    time,
                    Modifier.width(46.dp).padding(top = 11.dp),
                    color = when {
                        // A fully taken group is greyed even when its time has passed, so the
                        // taken check wins over lateness.
                        groupTaken -> TG.inkSoft
                        isLate -> MedPalette.tone
                        else -> ArchivePalette.ink
                    },
                    style = tgTitle(15, Semibold),
                )
                Column(Modifier.weight(1f)) {
                    group.forEach { slot ->
                        val log = MedSchedule.log(slot, logs)
                        val taken = log != null
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .tap { MedSchedule.toggle(slot) }
                                .padding(vertical = 9.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                Text(
                                    slot.med.name,
                                    color = if (taken) TG.inkSoft else ArchivePalette.ink,
                                    maxLines = 1,
                                    style = tgBody(15, Medium).copy(
                                        textDecoration = if (taken) TextDecoration.LineThrough else null,
                                    ),
                                )
                                // taken means log is non-null here. For untaken doses,
                                // listOfNotNull drops a null dose text and a meal timing of none,
                                // so a dose with neither gets an empty subtitle.
                                val sub = if (taken) "已服 · ${hmOf(log!!.takenAt)}"
                                else listOfNotNull(
                                    slot.med.doseText,
                                    if (slot.med.mealTiming != MealTiming.none) slot.med.mealTiming.label else null,
                                ).joinToString(" · ")
                                Text(sub, color = ArchivePalette.secondary, style = tgBody(12))
                            }
                            CheckCircle(checked = taken, size = 26.dp)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Converts epoch milliseconds through toLocalDateTime and keeps only the hour and minute.
 */
fun hmOf(millis: Long): String =
    millis.toLocalDateTime().format(DateTimeFormatter.ofPattern("HH:mm"))
