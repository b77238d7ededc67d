package cn.mellatec.health.today

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.mellatec.health.ui.ArchivePalette
import cn.mellatec.health.ui.Semibold
import cn.mellatec.health.ui.tap
import cn.mellatec.health.ui.tgBody
import kotlin.math.max

// Chip grid: lays out the option chips in rows sized from the available width,
// with selected chips highlighted.
@Composable
private fun GridChips(
    options: List<String>,
    selected: Set<String>,
    color: Color,
    labels: Map<String, String> = emptyMap(),
    minWidth: Int = 72,
    onToggle: (String) -> Unit,
) = BoxWithConstraints {
    // n chips of minWidth dp with 8 dp gaps fit when n·minWidth + (n−1)·8 ≤ width, so n ≤ (width +
    // 8) / (minWidth + 8). At 320 dp with 72, 328 / 80 gives 4. The floor of 1 keeps chunked from
    // getting 0, which it rejects.
    val columns = max(1, ((maxWidth.value + 8f) / (minWidth + 8)).toInt())
    // Only the last row can be short. Empty options give no rows.
    val rows = options.chunked(columns)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        rows.forEach { rowOptions ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                rowOptions.forEach { option ->
                    val isSelected = option in selected
                    Box(
                        Modifier
                            .weight(1f)
                            .background(if (isSelected) color else Color.White, CircleShape)
                            .tap { onToggle(option) }
                            .padding(horizontal = 6.dp, vertical = 9.dp),
                        contentAlignment = Alignment.Center,
                    ) { Text(labels[option] ?: option, color = if (isSelected) Color.White else ArchivePalette.ink, maxLines = 1, style = tgBody(14, if (isSelected) Semibold else FontWeight.Normal)) }
                }
                // Weighted spacers fill a short last row so its chips keep the same width as the
                // full rows above.
                repeat(columns - rowOptions.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
