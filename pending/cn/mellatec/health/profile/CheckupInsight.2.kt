package cn.mellatec.health.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.mellatec.health.ai.CheckupHistory
import cn.mellatec.health.data.MetricItem
import cn.mellatec.health.ui.LocalNav
import cn.mellatec.health.ui.MetricStatus
import cn.mellatec.health.ui.Screen
import cn.mellatec.health.ui.SFIcon
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.Bold
import cn.mellatec.health.ui.Medium
import cn.mellatec.health.ui.Semibold
import cn.mellatec.health.ui.softShadow
import cn.mellatec.health.ui.tap
import cn.mellatec.health.ui.tgBody
import cn.mellatec.health.ui.tgTitle
import cn.mellatec.health.ui.StatusPill

@Composable
fun CheckupSectionLabel(text: String, color: Color, modifier: Modifier = Modifier) {
    Row(modifier.padding(bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(7.dp).background(color, CircleShape))
        Text(text, color = color, style = tgBody(12, Semibold))
    }
}

@Composable
private fun NumberDot(number: Int, size: Int = 18) {
    Box(Modifier.size(size.dp).background(TG.sage, CircleShape), contentAlignment = Alignment.Center) {
        // The default 18dp dot uses 11sp text. Anything larger than 20dp, such as the 22dp dot in
        // the detail view, uses 12sp.
        Text("$number", color = Color.White, style = tgBody(if (size > 20) 12 else 11, Bold))
    }
}

/** 总检结论摘要卡 —— 报告详情页用。绿色竖条 + 逐条数字分点，点卡片进全屏详情。 */
@Composable
fun ConclusionCard(conclusions: List<CheckupInsight.Conclusion>, date: String, maxItems: Int = 4) {
    val nav = LocalNav.current
    val shape = RoundedCornerShape(16.dp)
    Row(
        Modifier.fillMaxWidth().softShadow(shape).clip(shape).background(Color.White)
            .tap { nav.push { ConclusionDetailView(conclusions, date) } }
            .height(IntrinsicSize.Min),
        verticalAlignment = Alignment.Top,
    ) {
        Box(Modifier.width(4.dp).fillMaxHeight().background(TG.sage))
        Column(Modifier.weight(1f).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(28.dp).background(TG.sageTint, CircleShape), contentAlignment = Alignment.Center) {
                    SFIcon("stethoscope", TG.sageInk, 15.dp)
                }
                Column(Modifier.weight(1f)) {
                    Text("总检结论", color = TG.ink, style = tgBody(15, Semibold))
                    Text("医生对本次体检的综合意见 · ${conclusions.size} 条", color = TG.inkSoft, style = tgBody(11))
                }
                SFIcon("chevron.right", TG.inkFaint, 13.dp)
            }
            conclusions.take(maxItems).forEachIndexed { i, c ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // The 1dp top padding nudges the dot down to line up with the first line of
                    // the title.
                    Box(Modifier.padding(top = 1.dp)) { NumberDot(i + 1) }
                    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text(c.title, color = TG.ink, style = tgBody(14, Medium))
                        if (c.detail.isNotEmpty()) Text(c.detail, color = TG.inkMed,
                            maxLines = 2, overflow = TextOverflow.Ellipsis, style = tgBody(12))
                    }
                }
            }
            // With 5 conclusions and maxItems 3, the card shows 3 rows plus "查看全部 5 条结论与建议".
            if (conclusions.size > maxItems) {
                Text("查看全部 ${conclusions.size} 条结论与建议", style = tgBody(13, Medium),
                    color = TG.sage, textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(top = 2.dp))
            }
        }
    }
}

/** 总检结论全屏详情 —— 结论标题 + 详情分段（建议部分单独底色高亮）。 */
@Composable
fun ConclusionDetailView(conclusions: List<CheckupInsight.Conclusion>, date: String) {
    Screen(title = "总检结论", contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 24.dp)) {
        // An empty date is shown as "未知" rather than left blank.
        Text("体检日期 ${date.ifEmpty { "未知" }} · 共 ${conclusions.size} 条",
            style = tgBody(13), color = TG.inkSoft, modifier = Modifier.padding(bottom = 12.dp))
        conclusions.forEachIndexed { i, c ->
            Column(
                Modifier.fillMaxWidth().padding(bottom = 12.dp)
                    .softShadow(RoundedCornerShape(14.dp), 0.6f)
                    .background(Color.White, RoundedCornerShape(14.dp))
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    NumberDot(i + 1, size = 22)
                    Text(c.title, color = TG.ink, style = tgBody(16, Semibold))
                }
                // Either part may come back empty. Each part is rendered only when it is
                // non-empty, so a detail with no advice gets no highlighted block.
                val (main, advice) = CheckupInsight.splitAdvice(c.detail)
                if (main.isNotEmpty()) {
                    Text(main, color = TG.inkMed,
                        style = tgBody(14).copy(lineHeight = 21.sp))
                }
                if (advice.isNotEmpty()) {
                    Row(
                        Modifier.fillMaxWidth().background(TG.sageTint, RoundedCornerShape(10.dp))
                            .padding(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top,
                    ) {
                        SFIcon("lightbulb.fill", TG.sageInk, 14.dp, Modifier.padding(top = 2.dp))
                        Text(advice, color = TG.sageInk,
                            style = tgBody(14).copy(lineHeight = 21.sp))
                    }
                }
            }
        }
        Text("总检结论由体检机构医生出具，App 仅做整理展示。如有不适或疑问，请咨询医生。",
            style = tgBody(12), color = TG.inkSoft, modifier = Modifier.padding(top = 4.dp))
    }
}

/** 单次体检详情 —— 统计条 + 需关注 +（有结论时）结论摘要卡 + 全部指标（按类别可折叠）。
 *  结论项不进指标列表（运行时过滤，不影响历史数据），"需关注"只列真异常项。 */
@Composable
fun CheckupReportDetailView(report: CheckupHistory.Report) {
    // Holds the keys of the expanded categories. It is remembered without a key, so it is not
    // reset when a different report is passed into the same composition.
    var expanded = remember { mutableStateListOf<String>() }
    // Conclusion entries are filtered out here at display time and report.metrics is left as it
    // is. The "项指标" count and the category sections therefore never include them.
    val measured = remember(report) { report.metrics.filter { !CheckupInsight.isConclusion(it) } }
    // This is built from measured, not report.metrics, so a conclusion entry can never appear
    // under "需关注".
    val abnormal = remember(report) { measured.filter { CheckupInsight.isAbnormal(it) } }
    // Conclusions are taken from the full metric list, because measured has already had them
    // removed.
    val conclusions = remember(report) { CheckupInsight.conclusions(report.metrics) }
    val sections = remember(report) { MetricGrouping.sections(measured) }

    // When the date is empty, the title drops the date prefix.
    Screen(
        title = if (report.date.isEmpty()) "体检报告" else "${report.date} 体检报告",
        contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 24.dp),
    ) {
        // 统计条
        Row(
            Modifier.fillMaxWidth().padding(bottom = 14.dp)
                .softShadow(RoundedCornerShape(14.dp))
                .background(Color.White, RoundedCornerShape(14.dp)).padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            Stat("${measured.size}", "项指标", TG.ink)
            Box(Modifier.size(1.dp, 34.dp).background(TG.border))
            // The count is shown in sage when nothing is abnormal and in terracotta otherwise.
            Stat("${abnormal.size}", "需关注", if (abnormal.isEmpty()) TG.sage else TG.terracotta)
            if (conclusions.isNotEmpty()) {
                Box(Modifier.size(1.dp, 34.dp).background(TG.border))
                Stat("${conclusions.size}", "条结论", TG.sageInk)
            }
        }

        if (abnormal.isNotEmpty()) {
            CheckupSectionLabel("需关注 · ${abnormal.size} 项", TG.terracotta)
            AbnormalList(abnormal)
            Spacer(Modifier.height(4.dp))
        }
        if (conclusions.isNotEmpty()) {
            Box(Modifier.padding(vertical = 10.dp), contentAlignment = Alignment.TopStart) {
                ConclusionCard(conclusions, report.date, maxItems = 3)
            }
        }

        Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            CheckupSectionLabel("全部指标 · 按类别", TG.mistBlue)
            Spacer(Modifier.weight(1f))
            Text(if (expanded.isEmpty()) "全部展开" else "全部收起", style = tgBody(12), color = TG.sage,
                modifier = Modifier.tap {
                    // The toggle depends only on whether the list is empty. If even one section is
                    // open, the tap collapses everything. Otherwise it opens every key in
                    // MetricGrouping.ORDER.
                    if (expanded.isEmpty()) expanded.addAll(MetricGrouping.ORDER) else expanded.clear()
                })
        }
        MetricGroupList(sections, expanded)
    }
}

@Composable
private fun Stat(value: String, label: String, color: Color) {
    Column {
        Text(value, style = tgTitle(26), color = color)
        Text(label, style = tgBody(11), color = TG.inkSoft)
    }
}

/** 需关注异常项列表 —— 默认前 6 条，超出可展开。逐项右侧彩色状态药丸。 */
@Composable
fun AbnormalList(items: List<MetricItem>, max: Int = 6) {
    var all by remember { mutableStateOf(false) }
    // take(max) returns every item when there are max or fewer. With 9 items and max 6, it shows 6
    // rows and the footer "查看全部 9 项".
    val show = if (all) items else items.take(max)
    Column(
        modifier = Modifier.fillMaxWidth()
            .softShadow(RoundedCornerShape(14.dp), 0.6f)
            .background(Color.White, RoundedCornerShape(14.dp)),
    ) {
        show.forEachIndexed { i, m ->
            if (i > 0) Box(Modifier.padding(start = 14.dp).fillMaxWidth().height(1.dp).background(TG.divider))
            val st = MetricStatus.of(m.statusRaw)
            // This decides the row layout. A numeric value shows the value, unit and reference. A
            // non-numeric value shows the note text instead.
            val hasNum = CheckupHistory.number(m.value) != null
            // A value that does not parse as a number and has a normal status still gets an amber
            // "有发现" pill. A text finding in this list is then never labelled with the normal
            // style.
            val (pillText, pillFg, pillBg) =
                if (!hasNum && st == MetricStatus.normal) Triple("有发现", TG.amber, TG.amberTint)
                else Triple(st.text, st.fg, st.bg)
            Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 11.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Text(m.name, style = tgBody(14, Semibold), color = TG.ink,
                            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                        StatusPill(pillText, pillFg, pillBg)
                    }
                    if (hasNum) {
                        Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Bottom) {
                            Text(m.value, style = tgTitle(16), color = st.valueColor)
                            if (m.unit.isNotEmpty()) Text(m.unit, style = tgBody(11), color = TG.inkSoft,
                                modifier = Modifier.padding(bottom = 1.dp))
                        }
                    }
                }
                if (hasNum) {
                    if (m.reference.isNotEmpty()) Text("参考 ${m.reference}", style = tgBody(12), color = TG.inkSoft)
                } else {
                    // A non-empty note wins. A null or empty note falls back to the raw value
                    // text.
                    Text((m.note ?: "").ifEmpty { m.value }, style = tgBody(12), color = TG.inkMed,
                        maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        // The expand footer appears only when something is actually hidden, so 6 items with max 6
        // get no footer.
        if (items.size > max) {
            Box(Modifier.fillMaxWidth().height(1.dp).background(TG.divider))
            Row(Modifier.fillMaxWidth().tap { all = !all }.padding(vertical = 11.dp),
                horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                Text(if (all) "收起" else "查看全部 ${items.size} 项", style = tgBody(13, Medium), color = TG.sage)
                Spacer(Modifier.width(4.dp))
                SFIcon(if (all) "chevron.up" else "chevron.down", TG.sage, 11.dp)
            }
        }
    }
}
