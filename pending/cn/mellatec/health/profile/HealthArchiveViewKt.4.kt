package cn.mellatec.health.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.mellatec.health.ai.HealthGuidanceStore
import cn.mellatec.health.ui.ArchivePalette
import cn.mellatec.health.ui.GeneHealthArea
import cn.mellatec.health.ui.Screen
import cn.mellatec.health.ui.SFIcon
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.tgBody
import cn.mellatec.health.ui.tgTitle

@Composable
fun AreaDestination(area: GeneHealthArea) {
    val report = HealthGuidanceStore.report
    // Sections are matched by key against area.id and the first match wins. A null report,
    // guidance or section list falls through to the placeholder.
    val section = report?.guidance?.sections?.find { it.key == area.id }
    // A report that exists but lacks this area's section still shows the placeholder.
    if (report != null && section != null) {
        GeneGuidanceDetailView(area, section, report)
    } else {
        // No guidance section for this area yet: show its purpose and a hint instead.
        Screen(area.title, contentPadding = PaddingValues(20.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                SFIcon(area.icon, area.color, size = 26.dp)
                Text(area.title, style = tgTitle(26), color = area.color)
            }
            Spacer(Modifier.height(20.dp))
            Text(area.purpose, style = tgBody(16), color = TG.ink)
            Spacer(Modifier.height(20.dp))
            // The wait message shows while generation is running; otherwise the hint points back
            // to the archive to import or generate.
            Text(
                if (HealthGuidanceStore.generating) "小真正在整理，请稍后回到健康档案查看。" else "这部分指导还没有生成。回到健康档案，按顶部提示导入或生成即可。",
                style = tgBody(14),
                color = ArchivePalette.secondary
            )
        }
    }
}
