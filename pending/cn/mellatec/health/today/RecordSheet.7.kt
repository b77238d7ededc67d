package cn.mellatec.health.today

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cn.mellatec.health.data.HealthLog
import cn.mellatec.health.ui.ArchivePalette
import cn.mellatec.health.ui.SFIcon
import cn.mellatec.health.ui.tgBody

@Composable
private fun InfoLine(symbolName: String, tint: Color, label: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The fixed 32dp slot keeps labels aligned across rows whatever the icon's own width.
        Box(Modifier.width(32.dp), contentAlignment = Alignment.Center) { SFIcon(symbolName, tint, 18.dp) }
        Text(label, color = ArchivePalette.ink, style = tgBody(14))
    }
}

/**
 * Only the first entry decides the reply, and an empty list gets the plain acknowledgement.
 */
fun localReply(entries: List<HealthLog>): String {
    val e = entries.firstOrNull() ?: return "记下了。"
    // For "bp", any flag other than "normal" or "alert" gets the advice to sit and measure again.
    // Unlisted kinds get the plain acknowledgement.
    return when (e.kind) {
        "symptom" -> if (e.v1 >= 3) "记下了。症状比较重的话，建议尽快就医。" else "记下了，留意一下变化，持续不缓解就去看看医生。"
        "bp" -> when (e.flag) { "normal" -> "记下了，血压在正常范围。"; "alert" -> "记下了。"; else -> "记下了。血压偏高，建议静坐 5 分钟后再量一次。" }
        "mood" -> if (e.v1 <= 2) "记下了。辛苦了，想聊聊的话小真一直在。" else "记下了，保持好心情。"
        "sleep" -> if (e.flag == "low") "记下了。睡得有点少，今晚试着早半小时上床。" else "记下了，睡得不错。"
        "glucose" -> if (e.flag == "normal") "记下了，血糖在正常范围。" else "记下了。"
        else -> "记下了。"
    }
}
