package cn.mellatec.health.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.mellatec.health.ai.GeneReportData
import cn.mellatec.health.ai.GeneRisk
import cn.mellatec.health.data.query
import cn.mellatec.health.ui.LocalNav
import cn.mellatec.health.ui.SFIcon
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.Semibold
import cn.mellatec.health.ui.softShadow
import cn.mellatec.health.ui.tap
import cn.mellatec.health.ui.tgBody
import cn.mellatec.health.ui.tgTitle

// MARK: - 概览（报告概览卡 + 小指标 + 重点提示 + 明细入口）

@Composable
private fun GeneOverview(data: GeneReportData, onAddReport: () -> Unit) {
    val nav = LocalNav.current
    val profile = query { personals.firstOrNull() }
    // Trimming means a name of only whitespace counts as empty, so the report's own name is used
    // instead.
    val confirmedName = profile?.displayName?.trim().orEmpty()
    // 仅当档案确认的报告名与当前报告一致时才用档案里的显示名
    val reportName = when {
        confirmedName.isEmpty() -> data.meta.name
        profile?.confirmedReportName != data.meta.name -> data.meta.name
        else -> confirmedName
    }
    val sources = data.sources.orEmpty()
    // Sections keyed "limitations" or starting with "overview" are left out of every count below.
    // For example, overview_a (2 items), diet (5 items) and limitations (1 item) give medicalCount
    // 5 and one section.
    val medicalSections = data.sections.filterNot { it.key == "limitations" || it.key.startsWith("overview") }
    val medicalCount = medicalSections.sumOf { it.items.size }

    Column(verticalArrangement = Arrangement.spacedBy(24.dp)) {
        Column(
            modifier = Modifier.fillMaxWidth()
                .softShadow(RoundedCornerShape(22.dp), 0.7f)
                .background(Color.White, RoundedCornerShape(22.dp))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(17.dp),
        ) {
            Row(verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("报告概览", color = TG.sage, style = tgBody(13, Semibold))
                    Text(
                        if (reportName.isEmpty()) "你的基因健康画像" else "${reportName}的基因健康画像",
                        color = TG.ink, style = tgTitle(25),
                    )
                }
                SFIcon("leaf.circle.fill", TG.sage.copy(0.8f), 40.dp)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
                listOf(
                    "${sources.size}" to "已合并报告",
                    "$medicalCount" to "检测结果",
                    "${medicalSections.size}" to "检测板块",
                ).forEach { (value, label) ->
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(value, color = TG.ink, style = tgTitle(26))
                        Text(label, color = TG.inkSoft, style = tgBody(11))
                    }
                }
            }
            Text(
                if (sources.isEmpty()) "这份历史报告缺少完整来源信息。请从索真重新导入，以便持续合并。"
                else "已汇总同一受检人的索真报告。新增报告会合并，相同报告再次导入会更新。",
                color = TG.inkMed, style = tgBody(13).copy(lineHeight = 19.sp),
            )
            // The same onAddReport callback runs whether the label says re-import or add another
            // report. Only the wording changes with sources.
            Row(Modifier.fillMaxWidth().tap { onAddReport() }, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                SFIcon("plus.circle.fill", TG.sage, 18.dp)
                Text(
                    if (sources.isEmpty()) "从索真重新导入" else "添加另一份索真报告",
                    modifier = Modifier.weight(1f),
                    color = TG.sage,
                    style = tgBody(14, Semibold),
                )
                SFIcon("arrow.right", TG.sage, 16.dp)
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("重点提示", modifier = Modifier.weight(1f), color = TG.ink, style = tgTitle(21))
                if (data.highlights.isNotEmpty()) Text("先关注这几项", color = TG.inkSoft, style = tgBody(12))
            }
            if (data.highlights.isEmpty()) {
                Text("当前报告没有标记需要重点关注的结果。可在下方查看完整检测结果。", color = TG.inkMed, style = tgBody(14))
            }
            // Only the first four highlights are tried. Any whose section or item can't be found
            // is skipped without a replacement, so fewer than four rows may show under the header.
            data.highlights.take(4).forEach { highlight ->
                val section = data.sections.firstOrNull { it.key == highlight.sectionKey } ?: return@forEach
                val item = section.items.firstOrNull {
                    // Matching uses sourceID when it is set and falls back to the name only when
                    // it is null. If several items match, the first one wins.
                    if (highlight.sourceID != null) it.id == highlight.sourceID else it.name == highlight.name
                } ?: return@forEach
                Row(
                    Modifier.fillMaxWidth()
                        .height(IntrinsicSize.Min)
                        .background(GeneRisk.bg(highlight.level).copy(0.7f), RoundedCornerShape(14.dp))
                        .tap { nav.push { GeneItemDetailScreen(item, section) } }.padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Box(
                        Modifier.width(3.dp).fillMaxHeight().background(GeneRisk.fg(highlight.level), RoundedCornerShape(2.dp)),
                    )
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(highlight.name, color = TG.ink, style = tgBody(15, Semibold))
                        Text(highlight.badge, color = GeneRisk.fg(highlight.level), style = tgBody(12))
                    }
                    SFIcon("chevron.right", TG.inkSoft, 13.dp)
                }
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("报告明细", color = TG.ink, style = tgTitle(21))
            Row(
                Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(16.dp)).tap { nav.push { GeneReportDetailScreen(data) } }.padding(18.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                SFIcon("doc.text.magnifyingglass", TG.inkMed, 26.dp)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("查看检测结果与报告来源", color = TG.ink, style = tgBody(15, Semibold))
                    // This count matches the overview stat, so it also leaves out limitations and
                    // overview sections.
                    Text("$medicalCount 项结果 · 支持搜索、查看位点与原始结论", color = TG.inkSoft, style = tgBody(12))
                }
                SFIcon("chevron.right", TG.inkSoft, 16.dp)
            }
        }

        Text(
            "基因提示的是倾向。健康指导需要结合体检、饮食和实际身体情况使用。",
            color = TG.inkSoft, style = tgBody(12).copy(lineHeight = 18.sp),
        )
    }
}
