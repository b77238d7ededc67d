package cn.mellatec.health.today

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.mellatec.health.data.HealthLog
import cn.mellatec.health.data.flagColor
import cn.mellatec.health.data.logKind
import cn.mellatec.health.medicine.hmOf
import cn.mellatec.health.ui.ArchivePalette
import cn.mellatec.health.ui.SFIcon
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.Medium
import cn.mellatec.health.ui.tgBody
import cn.mellatec.health.ui.tgTitle

/** 一条健康日志 */
@Composable
fun HealthLogRow(log: HealthLog, showTime: Boolean = true, modifier: Modifier = Modifier) {
    val k = log.logKind
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The badge background is the kind colour at 12% alpha behind the full-colour icon.
        Box(
            Modifier.size(32.dp).background(k.color.copy(alpha = 0.12f), CircleShape),
            contentAlignment = Alignment.Center,
        ) { SFIcon(k.icon, k.color, 15.dp) }
        // weight(1f) gives the text column all the leftover width, so the time stays at the
        // trailing edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(log.title, style = tgBody(15, Medium), color = ArchivePalette.ink)
            // With an empty valueText, the value line is skipped entirely and the row shows only
            // the title.
            if (log.valueText.isNotEmpty()) {
                // A flag of exactly "normal" uses the neutral secondary colour; any other flag
                // takes its colour from flagColor. The value wraps to at most two lines.
                Text(
                    log.valueText,
                    style = tgBody(13),
                    color = if (log.flag == "normal") ArchivePalette.secondary else log.flagColor,
                    maxLines = 2,
                )
            }
        }
        // Callers pass showTime = false to hide the time column.
        if (showTime) Text(hmOf(log.createdAt), style = tgTitle(12, Medium), color = TG.inkSoft)
    }
}
