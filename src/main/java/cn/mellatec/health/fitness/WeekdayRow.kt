/*
 * Draws seven equal-width round day toggles that read and rewrite the weekdays of a shared
 * PlanSession state. A tap stores a new session copy with that day added or removed, and the next
 * recomposition redraws the fills and text colors from the new list.
 */
package cn.mellatec.health.fitness

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.mellatec.health.data.FitActivity
import cn.mellatec.health.data.PlanSession
import cn.mellatec.health.ui.ArchivePalette
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.Semibold
import cn.mellatec.health.ui.tap
import cn.mellatec.health.ui.tgBody

/**
 * 星期选择 —— 7 个圆形按钮（选中为强调色填充，未选为奶油色），点按切换该天。
 */
@Composable
fun ColumnScope.WeekdayRow(state: MutableState<PlanSession>) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        // Days run from 1 to 7, so weekdayNames needs at least seven entries, with day 1 at index
        // 0.
        for (day in 1..7) {
            val on = state.value.weekdays.contains(day)
            // weight(1f) gives each circle an equal share of the row width after the 6 dp gaps.
            Box(Modifier.weight(1f).height(40.dp).background(if (on) ArchivePalette.accent else TG.cream, CircleShape).tap {
                // Reads the latest session at tap time, so other fields are kept as they are.
                val session = state.value
                // Sorting after an add keeps the days in ascending order, so [1, 5] plus 3 becomes
                // [1, 3, 5].
                state.value = session.copy(weekdays = if (on) session.weekdays - day else (session.weekdays + day).sorted())
            }, contentAlignment = Alignment.Center) {
                Text(FitActivity.weekdayNames[day - 1], color = if (on) Color.White else ArchivePalette.ink,
                    style = tgBody(15, if (on) Semibold else FontWeight.Normal))
            }
        }
    }
}
