/*
 * Shows the session's minutes as a large number beside a stepper that changes them in steps of 5,
 * kept between 5 and 120. Each step writes a new copy of the PlanSession back into the shared
 * state.
 */
package cn.mellatec.health.fitness

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.mellatec.health.data.PlanSession
import cn.mellatec.health.ui.ArchivePalette
import cn.mellatec.health.ui.TGStepper
import cn.mellatec.health.ui.Semibold
import cn.mellatec.health.ui.tgBody
import cn.mellatec.health.ui.tgTitle
import kotlin.math.max
import kotlin.math.min

internal class SessionMinutesContent(private val state: MutableState<PlanSession>) {
    @Composable
    operator fun ColumnScope.invoke() {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("${state.value.minutes}", color = ArchivePalette.ink, style = tgTitle(28, Semibold))
            Text("分钟", color = ArchivePalette.secondary, style = tgBody(17), modifier = Modifier.weight(1f))
            // Each step is clamped: 118 plus 5 gives min(120, 123) = 120, and 7 minus 5 gives
            // max(5, 2) = 5. The two flags passed are minutes > 5 and minutes < 120, so they turn
            // false exactly at the clamp limits. A value off the 5-minute grid, such as 7, steps
            // to 12 or to 5.
            TGStepper({ state.value = state.value.copy(minutes = max(5, state.value.minutes - 5)) }, { state.value = state.value.copy(minutes = min(120, state.value.minutes + 5)) }, state.value.minutes > 5, state.value.minutes < 120)
        }
    }
}
