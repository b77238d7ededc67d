/*
 * Renders each entry of ideas as a rounded, tappable chip whose tap appends that entry to the
 * shared request text.
 */
package cn.mellatec.health.fitness

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cn.mellatec.health.ui.ArchivePalette
import cn.mellatec.health.ui.tap
import cn.mellatec.health.ui.tgBody

@Composable
internal fun FitnessPlanIdeaChips(requestState: MutableState<String>) {
    // Background and border come before tap and padding comes last, so the whole padded chip is
    // the tap target.
    ideas.forEach { idea ->
        Text(
            idea,
            style = tgBody(13),
            color = ArchivePalette.ink,
            modifier = Modifier
                .background(Color.White, CircleShape)
                .border(1.dp, ArchivePalette.border, CircleShape)
                .tap {
                    // A full-width comma is put before the idea unless the request is empty, so
                    // tapping A then B on an empty request gives "A，B".
                    requestState.value = requestState.value +
                        if (requestState.value.isEmpty()) idea else "，$idea"
                }
                .padding(horizontal = 12.dp, vertical = 7.dp),
        )
    }
}
