/*
 * Edits the activity of a PlanSession held in a shared MutableState, with a free-text name field
 * above a grid of preset activities from FitActivity.common. Each change writes a new copy of the
 * session back into that state, so the state's owner sees the edit and this content recomposes.
 * The preset whose name equals the current activity is drawn as selected.
 */
package cn.mellatec.health.fitness

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cn.mellatec.health.data.FitActivity
import cn.mellatec.health.data.PlanSession
import cn.mellatec.health.medicine.MedTextField
import cn.mellatec.health.ui.ArchivePalette
import cn.mellatec.health.ui.SFIcon
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.Medium
import cn.mellatec.health.ui.tgBody
import cn.mellatec.health.ui.tap

internal class SessionActivityFieldContent(private val state: MutableState<PlanSession>) {
    @Composable
    operator fun ColumnScope.invoke() {
        val session = state.value
        // Typing replaces only activity and keeps the old kind, so a hand-typed name carries
        // whatever kind the last tapped preset set. The lambda copies state.value rather than the
        // captured session so that it builds on the latest value.
        MedTextField(session.activity, { state.value = state.value.copy(activity = it) }, "运动名称", modifier = Modifier.fillMaxWidth().background(TG.cream, RoundedCornerShape(12.dp)).padding(12.dp), style = tgBody(17, Medium))
        // Presets are laid out four per row. With ten presets the rows hold 4, 4 and 2, and
        // because each cell has weight 1f, the two cells in the last row each take half the width.
        FitActivity.common.chunked(4).forEach { items ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                items.forEach { item ->
                    val selected = state.value.activity == item.name
                    Column(
                        modifier = Modifier.weight(1f)
                            .background(if (selected) tone else TG.cream, RoundedCornerShape(12.dp))
                            .tap { state.value = state.value.copy(activity = item.name, kind = item.kind) }
                            .padding(vertical = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        SFIcon(item.icon, if (selected) Color.White else ArchivePalette.ink, 20.dp)
                        Text(item.name, color = if (selected) Color.White else ArchivePalette.ink, maxLines = 1, style = tgBody(12))
                    }
                }
            }
        }
    }
}
