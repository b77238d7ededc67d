/*
 * Turns a checkup report's metric items into two views: abnormal findings and the doctor's summary
 * conclusions, then renders them as report screens. `CheckupInsight` sorts items out. Conclusion
 * items are kept apart from measured ones. Measured items count as abnormal either by their status
 * or by a negation-aware keyword scan of exam text, and that verdict is cached. Conclusion text is
 * split on its numbering into title and detail pairs. `CheckupReportDetailView` calls these once
 * per report through `remember`, then feeds the results to `AbnormalList`, `ConclusionCard` and
 * the collapsible metric sections. Tapping the card pushes `ConclusionDetailView`, which splits
 * each detail again at the advice keyword.
 */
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
import cn.mellatec.health.ui.Bold
import cn.mellatec.health.ui.LocalNav
import cn.mellatec.health.ui.Medium
import cn.mellatec.health.ui.MetricStatus
import cn.mellatec.health.ui.SFIcon
import cn.mellatec.health.ui.Screen
import cn.mellatec.health.ui.Semibold
import cn.mellatec.health.ui.StatusPill
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.softShadow
import cn.mellatec.health.ui.tap
import cn.mellatec.health.ui.tgBody
import cn.mellatec.health.ui.tgTitle
import java.util.concurrent.ConcurrentHashMap

/**
 * 体检健康结论与异常识别。
 *
 * 总检结论(总检结论/异常指标解读)按编号拆成多条；
 * 异常 = 状态不是 normal 的项，或定性文本被识别为异常。
 */
object CheckupInsight {

    /**
     * Only items whose canonical group is in this set get the text scan; other groups with status
     * normal are never flagged.
     */
    private val examGroups = setOf("超声", "放射影像", "心电图", "专科检查", "其他")
    // 否定词起、到分句标点为止的内容先删去，其中的异常词不计;
    // 分句标点设边界，否定不会吞掉后面的子句。
    private val negation = Regex("(未见|未发现|未触及|未闻及|无明显|无)[^，。；;,\\n]*")
    /**
     * Any single hit of these finding words anywhere in the text left after negations are removed
     * marks it abnormal, so even a one-character word such as 炎 is enough.
     */
    private val findingWords = Regex(
        "结节|囊肿|斑块|增厚|钙化|脂肪肝|息肉|增生|结石|反流|狭窄|肿大|" +
            "偏高|偏低|升高|降低|阻滞|延长|增宽|低平|倒置|早搏|滑脱|膨出|" +
            "突出|疏松|积液|炎|硬化|扩张|占位|欠均匀|减低|异常|改变|" +
            "偏小|偏大|可能"
    )

    // 用内容签名缓存判定结果，免去重复的正则匹配。
    private val abnormalCache = ConcurrentHashMap<String, Boolean>()

    /**
     * Grouping goes through MetricGrouping.canonical on system, name and value, so an item counts
     * as a conclusion by its canonical group, whatever its own name is.
     */
    fun isConclusion(m: MetricItem): Boolean =
        MetricGrouping.canonical(m.sys, m.name, m.value) == "总检结论"

    /**
     * Example: "甲状腺未见异常；右肾结石" has "未见异常" removed up to the "；", which leaves "；右肾结石". That still
     * contains 结石, so the result is true.
     */
    fun textAbnormal(text: String): Boolean =
        findingWords.containsMatchIn(negation.replace(text, ""))

    /** 判定指标是否异常，结果按内容签名缓存。 */
    fun isAbnormal(m: MetricItem): Boolean {
        val sig = listOf(m.sys, m.name, m.value, m.statusRaw, m.note.orEmpty()).joinToString("\u0001")
        return abnormalCache.getOrPut(sig) { computeAbnormal(m) }
    }

    private fun computeAbnormal(m: MetricItem): Boolean {
        // Conclusion items come first and are never abnormal, even when their status is not
        // normal.
        val group = MetricGrouping.canonical(m.sys, m.name, m.value)
        if (group == "总检结论") return false
        // Any status other than exactly "normal" counts as abnormal, including empty or unknown
        // status strings.
        if (m.statusRaw != "normal") return true
        // 影像、心电等检查项的值不是数字时，按结果文本识别异常。
        return group in examGroups &&
            CheckupHistory.number(m.value) == null &&
            textAbnormal(m.value + "\n" + m.note.orEmpty())
    }

    /**
     * For numbered text, title is the part before the first early colon or newline and detail the
     * rest; detail may be empty.
     */
    class Conclusion(val title: String, val detail: String)

    /**
     * Only the two summary names are split on their numbering. Any other conclusion item gives one
     * entry, and its detail is blanked when the value just repeats the name.
     */
    fun conclusions(items: List<MetricItem>): List<Conclusion> =
        items.filter { isConclusion(it) }
            .sortedWith(MetricOrderComparator())
            .flatMap { item ->
                if (item.name == "总检结论" || item.name == "异常指标解读") split(item.value)
                else listOf(Conclusion(item.name, if (item.value == item.name) "" else item.value))
            }

    fun split(text: String): List<Conclusion> {
        // Each match range also covers the separator before the number, so cutting at the next
        // range's first index drops that whitespace or punctuation from the chunk before.
        val markerRanges = numbering.findAll(text).map { it.range }.toList()
        // Text with no numbering becomes a single chunk, and any text before the first marker is
        // dropped when markers exist.
        val rawChunks = if (markerRanges.isEmpty()) {
            listOf(text)
        } else {
            // Example: "1、血压偏高：建议复查 2、脂肪肝" gives the chunks "血压偏高：建议复查 " and "脂肪肝".
            markerRanges.indices.map { i ->
                text.substring(
                    markerRanges[i].last + 1,
                    if (i + 1 < markerRanges.size) markerRanges[i + 1].first else text.length
                )
            }
        }

        // Chunks that are blank after trimming, such as an empty numbered item, are dropped.
        return rawChunks.map { it.trim() }
            .filter { it.isNotEmpty() }
            .map { chunk ->
                // 第一个冒号/换行在前 40 字以内时，其前为标题、其后为正文;
                // 长篇正文里靠后的冒号不受影响。
                val sep = Regex("[：:\n]").find(chunk)
                // Continuing the example, "：" sits at index 4, which is within 40, so the result
                // is title "血压偏高" and detail "建议复查".
                if (sep != null && sep.range.first <= 40) {
                    Conclusion(chunk.substring(0, sep.range.first), chunk.substring(sep.range.last + 1).trim())
                } else if (chunk.length <= 40) {
                    Conclusion(chunk, "")
                } else {
                    // A 100-character chunk with no early separator gets a 30-character title plus
                    // an ellipsis and keeps the whole chunk as detail.
                    Conclusion(chunk.take(30) + "…", chunk)
                }
            }
    }

    // 编号：行首/空白/标点后的「1、」「2.」「3）」。
    // 分隔符后紧跟数字的不算编号，排除「1.5倍」这类小数。
    private val numbering = Regex("(?:^|[\\n\\s；;。])\\s*(\\d{1,2})\\s*[、.．)）](?!\\d)")

    /** 从第一个「建议」处把结论正文与建议部分切开。
     *  无建议段时后半为空串。 */
    fun splitAdvice(s: String): Pair<String, String> {
        val t = s.trim()
        // Only the first occurrence splits, and the advice half keeps the keyword. For example,
        // "血脂偏高，建议低脂饮食" gives ("血脂偏高，", "建议低脂饮食"); if the text starts with the keyword, the main
        // half is empty.
        val suffix = t.indexOf("建议")
        if (suffix < 0) return t to ""
        return t.substring(0, suffix).trim() to t.substring(suffix)
    }
}

@Composable
fun CheckupSectionLabel(text: String, color: Color, modifier: Modifier = Modifier) {
    // A label row made of a 7dp coloured dot and the text in the same colour, with 8dp of space
    // under it.
    Row(modifier.padding(bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(7.dp).background(color, CircleShape))
        Text(text, color = color, style = tgBody(12, Semibold))
    }
}

@Composable
private fun NumberDot(number: Int, size: Int = 18) {
    Box(Modifier.size(size.dp).background(TG.sage, CircleShape), contentAlignment = Alignment.Center) {
        Text("$number", color = Color.White, style = tgBody(if (size > 20) 12 else 11, Bold))
    }
}

/** 总检结论摘要卡 —— 报告详情页用。绿色竖条 + 逐条数字分点，点卡片进全屏详情。 */
@Composable
fun ConclusionCard(conclusions: List<CheckupInsight.Conclusion>, date: String, maxItems: Int = 4) {
    val nav = LocalNav.current
    val shape = RoundedCornerShape(16.dp)
    // IntrinsicSize.Min gives the row a definite height, so the 4dp sage bar's fillMaxHeight
    // stretches to exactly the height of the content column.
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
            // Only the first maxItems entries show, and each detail is capped at two lines. The
            // header still reports the full count.
            conclusions.take(maxItems).forEachIndexed { i, c ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    Box(Modifier.padding(top = 1.dp)) { NumberDot(i + 1) }
                    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text(c.title, color = TG.ink, style = tgBody(14, Medium))
                        if (c.detail.isNotEmpty()) Text(c.detail, color = TG.inkMed,
                            maxLines = 2, overflow = TextOverflow.Ellipsis, style = tgBody(12))
                    }
                }
            }
            // The "view all" line appears only when entries were hidden; the whole card is the tap
            // target either way.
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
        // An empty date is shown as 未知.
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
                // Each detail is split again here: main text goes in plain style and advice in the
                // tinted box; either part is skipped when empty.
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
    // Names of the expanded groups, shared with MetricGroupList. Unlike the values below, this
    // list is not keyed on report.
    val expanded = remember { mutableStateListOf<String>() }
    // Conclusion items are left out of the counts and sections, so abnormal, which is built from
    // measured, can never include them, while conclusions reads the unfiltered metrics.
    val measured = remember(report) { report.metrics.filter { !CheckupInsight.isConclusion(it) } }
    val abnormal = remember(report) { measured.filter { CheckupInsight.isAbnormal(it) } }
    val conclusions = remember(report) { CheckupInsight.conclusions(report.metrics) }
    val sections = remember(report) { MetricGrouping.sections(measured) }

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
            // The count turns terracotta only when at least one item needs attention.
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
            // The card shows at most three conclusions here; the detail screen lists all of them.
            Box(Modifier.padding(vertical = 10.dp), contentAlignment = Alignment.TopStart) {
                ConclusionCard(conclusions, report.date, maxItems = 3)
            }
        }

        Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            CheckupSectionLabel("全部指标 · 按类别", TG.mistBlue)
            Spacer(Modifier.weight(1f))
            Text(if (expanded.isEmpty()) "全部展开" else "全部收起", style = tgBody(12), color = TG.sage,
                modifier = Modifier.tap {
                    // The toggle is all-or-nothing. If any group is expanded, the label reads 全部收起
                    // and a tap clears all, and an empty list expands every name in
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
    // Whether all items or only the first max are shown. This is local state that the footer
    // toggles.
    var all by remember { mutableStateOf(false) }
    val show = if (all) items else items.take(max)
    Column(
        modifier = Modifier.fillMaxWidth()
            .softShadow(RoundedCornerShape(14.dp), 0.6f)
            .background(Color.White, RoundedCornerShape(14.dp)),
    ) {
        show.forEachIndexed { i, m ->
            if (i > 0) Box(Modifier.padding(start = 14.dp).fillMaxWidth().height(1.dp).background(TG.divider))
            val st = MetricStatus.of(m.statusRaw)
            val hasNum = CheckupHistory.number(m.value) != null
            // A non-numeric item whose status is normal can only be here because the text scan
            // flagged it, so it gets an amber 有发现 pill instead of the status pill.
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
                    // Numeric items show value, unit and reference. Text items show the note
                    // instead, falling back to the value when the note is null or empty.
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
                    Text((m.note ?: "").ifEmpty { m.value }, style = tgBody(12), color = TG.inkMed,
                        maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        // The expand/collapse footer exists only when items exceed max, so lists of six or fewer
        // have no toggle.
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
