package cn.mellatec.health.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.mellatec.health.ui.ArchivePalette
import cn.mellatec.health.ui.Medium
import cn.mellatec.health.ui.SFIcon
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.tap
import cn.mellatec.health.ui.tgBody

@Composable
private fun SourcePill(label: String, isPopulated: Boolean, count: Int, modifier: Modifier, onTap: () -> Unit) {
    // One colour drives both the icon and the label, so the two always switch together.
    val foreground = if (isPopulated) TG.sageInk else ArchivePalette.accent
    // Pill shell: populated pills get a translucent white fill, empty pills a dashed accent border.
    val base = modifier
        .background(if (isPopulated) Color.White.copy(alpha = 0.75f) else Color.White, CircleShape)
    var border: Modifier = Modifier
    // Only empty pills get the dashed outline. A corner radius of half the height rounds the ends
    // fully to match the CircleShape fill. Dashes are 4dp drawn and 3dp gap, at 1dp stroke width.
    if (!isPopulated) border = border.drawBehind {
        drawRoundRect(
            color = ArchivePalette.accent.copy(alpha = 0.55f),
            cornerRadius = CornerRadius(size.height / 2),
            style = Stroke(
                width = 1.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx()))
            )
        )
    }
    // Padding comes last, so the fill and the dashed outline both cover the 8dp inset around the
    // icon and label.
    Row(
        modifier = base.then(border).tap(onClick = onTap).padding(horizontal = 8.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        SFIcon(if (isPopulated) "checkmark.circle.fill" else "plus.circle", foreground, 14.dp)
        // The count is only shown for populated pills with more than one entry.
        Text(
            " " + (if (isPopulated && count > 1) "$label $count" else label),
            color = foreground,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = tgBody(13, Medium)
        )
    }
}
