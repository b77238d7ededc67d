package cn.mellatec.health.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.mellatec.health.ai.GeneReportData
import cn.mellatec.health.ai.GeneRisk
import cn.mellatec.health.ui.RowDivider
import cn.mellatec.health.ui.SFIcon
import cn.mellatec.health.ui.Screen
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.Bold
import cn.mellatec.health.ui.Semibold
import cn.mellatec.health.ui.softShadow
import cn.mellatec.health.ui.tgBody
import cn.mellatec.health.ui.tgTitle

private val detailLineHeight: TextUnit = 20.sp

/** 位点解读页 */
@Composable
fun GeneItemDetailView(item: GeneReportData.Item, sectionKey: String, parentTitle: String) {
    // With no detail, only the level is known, so every section below stays empty and the fallback
    // card at the end shows item.sub instead.
    val d = item.detail ?: GeneReportData.Detail(level = item.level)
    // Drug sections match "pgx", "medicine" or a "medicine_" prefix. This choice picks the
    // outlined status card and the drug wording for headings.
    val isDrug = sectionKey == "pgx" || sectionKey == "medicine" || sectionKey.startsWith("medicine_")
    // This only switches the status-card caption between "risk level" and "test result"; non-drug,
    // non-disease sections still get the filled card.
    val isDisease = sectionKey == "disease" || sectionKey.startsWith("disease_") ||
        sectionKey == "cancer" || sectionKey.startsWith("cancer_") ||
        sectionKey == "genetic" || sectionKey.startsWith("genetic_")
    // This one colour drives the drug-card border, both badge texts, the filled-card gradient and
    // the flagged loci cells.
    val rc = GeneRisk.fg(d.level) // 风险等级实色（描边 / 强调）
    Screen(item.name, contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 6.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // 祖源：专属英雄卡
            d.ancestry?.let { AncestryHero(it, sectionKey) }

            // 用药条目的状态卡：白底 + 风险色描边 + 风险色标签
            if (d.ancestry == null && isDrug) {
                Column(verticalArrangement = Arrangement.spacedBy(14.dp),
                    modifier = Modifier.fillMaxWidth().softShadow(RoundedCornerShape(20.dp), 0.6f)
                        .background(Color.White, RoundedCornerShape(20.dp))
                        .border(1.5.dp, rc.copy(alpha = 0.3f), RoundedCornerShape(20.dp))
                        .padding(18.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // An empty badge falls back to the label derived from the risk level.
                        Text(item.badge.ifEmpty { GeneRisk.label(d.level) },
                            style = tgBody(12, Semibold), color = rc,
                            modifier = Modifier.background(GeneRisk.bg(d.level), CircleShape)
                                .padding(horizontal = 12.dp, vertical = 5.dp))
                        Spacer(Modifier.weight(1f))
                        if (d.evidence.isNotEmpty()) Text("证据 · ${d.evidence}", style = tgBody(11), color = TG.inkSoft)
                    }
                    if (d.metrics.isNotEmpty()) MetricBlocks(d, false, true)
                }
            } else
            // 疾病条目的状态卡：风险色渐变满填 + 白字
            if (d.ancestry == null) {
                // The gradient runs from the solid risk colour to 82% alpha of it, so white text
                // stays on the risk hue across the card.
                Column(verticalArrangement = Arrangement.spacedBy(14.dp),
                    modifier = Modifier.fillMaxWidth()
                        .shadow(10.dp, RoundedCornerShape(20.dp), spotColor = rc.copy(alpha = 0.5f))
                        .background(Brush.linearGradient(listOf(rc, rc.copy(alpha = 0.82f))), RoundedCornerShape(20.dp))
                        .padding(18.dp)) {
                    Row {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(if (isDisease) "你的风险等级" else "你的检测结果",
                                style = tgBody(12), color = Color.White.copy(alpha = 0.8f))
                            Text(item.badge.ifEmpty { GeneRisk.label(d.level) }, style = tgTitle(24), color = Color.White)
                        }
                        if (d.evidence.isNotEmpty()) {
                            Text("证据 · ${d.evidence}", style = tgBody(11), color = Color.White,
                                modifier = Modifier.background(Color.White.copy(alpha = 0.22f), CircleShape)
                                    .padding(horizontal = 10.dp, vertical = 4.dp))
                        }
                    }
                    if (d.metrics.isNotEmpty()) MetricBlocks(d, true, false)
                    // Null or empty version hides the line; only the filled card shows it.
                    d.knowledgeVersion?.takeIf { it.isNotEmpty() }?.let {
                        Text("知识版本：$it", style = tgBody(11), color = Color.White.copy(alpha = 0.8f))
                    }
                }
            }

            // 关键 / 相关位点
            if (d.loci.isNotEmpty()) {
                Column(modifier = Modifier.fillMaxWidth().softShadow(RoundedCornerShape(16.dp), 0.6f)
                    .background(Color.White, RoundedCornerShape(16.dp)).padding(16.dp)) {
                    Text(if (isDrug) "相关位点" else "关键位点", style = tgBody(14, Semibold), color = TG.ink,
                        modifier = Modifier.padding(bottom = 12.dp))
                    Row(modifier = Modifier.padding(bottom = 8.dp)) {
                        Text("rsID", style = tgBody(11), color = TG.inkSoft, modifier = Modifier.weight(1f))
                        // The header widths 64/56/52 dp must match the row cells below, or the
                        // columns drift apart.
                        Text("等位", style = tgBody(11), color = TG.inkSoft, modifier = Modifier.width(64.dp))
                        Text("你的型", style = tgBody(11), color = TG.inkSoft, modifier = Modifier.width(56.dp))
                        Text(if (isDrug) "功能" else "贡献", style = tgBody(11), color = TG.inkSoft, modifier = Modifier.width(52.dp), textAlign = TextAlign.End)
                    }
                    RowDivider()
                    d.loci.forEachIndexed { idx, locus ->
                        Row(verticalAlignment = Alignment.Top, modifier = Modifier.padding(vertical = 10.dp)) {
                            Text(locus.rsid, fontFamily = FontFamily.Monospace, fontSize = 13.sp, color = TG.ink, modifier = Modifier.weight(1f))
                            Text(locus.allele, style = tgBody(13), color = TG.inkMed, modifier = Modifier.width(64.dp))
                            // Flagged loci take the risk colour and semibold weight in both the
                            // genotype and note cells.
                            Text(locus.yourType, style = tgBody(13, if (locus.flagged) Semibold else FontWeight.Normal), color = if (locus.flagged) rc else TG.inkMed, modifier = Modifier.width(56.dp))
                            Text(locus.note, style = tgBody(11, if (locus.flagged) Semibold else FontWeight.Normal), color = if (locus.flagged) rc else TG.inkSoft, modifier = Modifier.width(52.dp), textAlign = TextAlign.End)
                        }
                        // Dividers go only between rows, never after the last one.
                        if (idx < d.loci.size - 1) RowDivider()
                    }
                }
            }

            // 原理 / 意义
            if (d.scienceWhat.isNotEmpty() || d.scienceMeaning.isNotEmpty()) {
                Column(modifier = Modifier.fillMaxWidth().softShadow(RoundedCornerShape(16.dp), 0.6f)
                    .background(Color.White, RoundedCornerShape(16.dp)).padding(16.dp)) {
                    if (d.scienceWhat.isNotEmpty()) {
                        Text("这是什么", style = tgBody(14, Semibold), color = TG.ink,
                            modifier = Modifier.padding(bottom = 8.dp))
                        Text(d.scienceWhat, style = tgBody(13).copy(lineHeight = detailLineHeight), color = TG.inkMed,
                            modifier = Modifier.padding(bottom = if (d.scienceMeaning.isEmpty()) 0.dp else 14.dp))
                    }
                    if (d.scienceMeaning.isNotEmpty()) {
                        Text(if (isDrug) "为什么" else "对你意味着", style = tgBody(14, Semibold), color = TG.ink,
                            modifier = Modifier.padding(bottom = 8.dp))
                        Text(d.scienceMeaning, style = tgBody(13).copy(lineHeight = detailLineHeight), color = TG.inkMed)
                    }
                }
            }

            // 建议
            if (d.advice.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.fillMaxWidth().background(TG.sageTint, RoundedCornerShape(16.dp))
                        .border(1.dp, TG.sage.copy(alpha = 0.2f), RoundedCornerShape(16.dp)).padding(16.dp)) {
                    Text(if (isDrug) "用药建议" else "健康建议", style = tgBody(14, Semibold), color = TG.sageInk)
                    d.advice.forEachIndexed { i, a ->
                        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // Advice is numbered from 1.
                            Text("${i + 1}", style = tgBody(13, Bold), color = TG.sage)
                            Text(a, style = tgBody(13).copy(lineHeight = 19.sp), color = TG.sageInk)
                        }
                    }
                }
            }

            // 说明
            if (d.medicalNote.isNotEmpty()) {
                Row(verticalAlignment = Alignment.Top,
                    modifier = Modifier.fillMaxWidth().softShadow(RoundedCornerShape(16.dp), 0.6f)
                        .background(Color.White, RoundedCornerShape(16.dp)).padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    SFIcon("info.circle.fill", tint = TG.terracotta.copy(alpha = 0.7f), size = 17.dp)
                    Text(d.medicalNote, style = tgBody(13).copy(lineHeight = 19.sp), color = TG.inkMed)
                }
            }

            // 兜底：没有结构化内容、只有 sub 说明的条目直接显示 sub
            if (d.ancestry == null && d.loci.isEmpty() && d.scienceWhat.isEmpty() &&
                d.advice.isEmpty() && item.sub.isNotEmpty()
            ) {
                Text(item.sub, style = tgBody(14).copy(lineHeight = detailLineHeight), color = TG.inkMed,
                    modifier = Modifier.fillMaxWidth().softShadow(RoundedCornerShape(16.dp), 0.6f)
                        .background(Color.White, RoundedCornerShape(16.dp)).padding(16.dp))
            }
        }
    }
}

// ───────── 祖源英雄卡 ─────────
@Composable
private fun AncestryHero(a: GeneReportData.Ancestry, sectionKey: String) {
    // At most 12 regions are shown. The region symbol travels as the chip note.
    val chips = a.regions.take(12).map { AChip(it.label, it.symbol) }
    // Two columns need at least two chips; a single chip gets a full-width row.
    val col = if (chips.size >= 2) 2 else 1
    // "deep" is tested before "near" in the tag text, so a key containing both gets the deep
    // label.
    val isDeep = sectionKey.contains("deep")
    val isNear = sectionKey.contains("near")
    // The tag shows for two or more figures, any deep/near key, or the key exactly "ancestry".
    val tag = a.figures.size >= 2 || isDeep || isNear || sectionKey == "ancestry"
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        if (tag) Text(
            if (isDeep) "远祖的回声" else if (isNear) "近代的重叠" else "祖源地图",
            style = tgBody(11.5, Semibold), color = TG.terracotta,
            modifier = Modifier.background(TG.terracotta.copy(alpha = 0.1f), CircleShape)
                .padding(horizontal = 12.dp, vertical = 5.dp),
        )
        GCard(0) {
            if (chips.isNotEmpty()) {
                // Five chips give rows of 2, 2, 1; the last row is padded below.
                val rows = chips.chunked(col)
                var chipsExpanded by remember { mutableStateOf(false) }
                Column {
                    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                        rows.forEachIndexed { ri, row ->
                            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                row.forEach { AncestryPill(it) }
                                // The spacer fills the missing slot so a lone chip keeps the width
                                // it has in full rows.
                                if (row.size < col) Spacer(Modifier.weight(1f))
                            }
                        }
                    }
                    // The toggle is offered only in the two-column layout.
                    if (col == 2) Box(modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 12.dp)) {
                        Text(if (chipsExpanded) "收起 ▲" else "查看全部 ▼", style = tgBody(11.5, Semibold), color = TG.sage,
                            modifier = Modifier.clickable { chipsExpanded = !chipsExpanded }
                                .background(TG.sage.copy(alpha = 0.1f), CircleShape).padding(horizontal = 14.dp, vertical = 6.dp))
                    }
                }
            } else Text("未检出明显的远古祖源，推测以本地欧亚为主。",
                style = tgBody(13).copy(lineHeight = detailLineHeight), color = TG.inkMed,
                modifier = Modifier.padding(bottom = 10.dp))

            // The figures strip needs at least two figures; a single one is not shown.
            if (a.figures.size >= 2) { QuoteDivider(); AncestryFiguresStrip(a.figures) }

            a.picture.takeIf { it.isNotEmpty() }?.let { pic ->
                QuoteDivider()
                Text(pic, style = tgBody(13).copy(lineHeight = detailLineHeight), color = TG.inkMed)
            }

            // Null or empty cuisine skips the whole block, divider included.
            a.cuisine?.takeIf { it.isNotEmpty() }?.let { cu ->
                QuoteDivider()
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    cu.lead?.takeIf { it.isNotEmpty() }?.let { ld ->
                        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            SFIcon("sparkles", tint = Color(0xFFD48A26), size = 13.dp)
                            Text(ld, style = tgBody(12, Bold).copy(lineHeight = 18.sp), color = Color(0xFF8C5012))
                        }
                    }
                    cu.suggest.forEach { line ->
                        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("•", style = tgBody(12, Bold), color = Color(0xFFD48A26))
                            // Only the full-width colon splits, and only at its first occurrence:
                            // "主食：米饭：少量" gives a bold "主食：" followed by "米饭：少量". Lines with an
                            // ASCII colon or none render plain.
                            val parts = line.split("：", limit = 2)
                            if (parts.size == 2) Text(
                                buildAnnotatedString {
                                    pushStyle(SpanStyle(color = TG.ink, fontWeight = FontWeight.Bold))
                                    // split drops the separator, so it is appended back onto the
                                    // bold head.
                                    append("${parts[0]}：")
                                    pop()
                                    pushStyle(SpanStyle(color = TG.inkMed))
                                    append(parts[1])
                                    pop()
                                },
                                style = tgBody(12).copy(lineHeight = 18.sp),
                            ) else Text(line, style = tgBody(12).copy(lineHeight = 18.sp), color = TG.inkMed)
                        }
                    }
                    Text("与口味偏好无关，仅供参考。", style = tgBody(10.5), color = TG.inkSoft)
                }
            }
        }
    }
}

/**
 * note holds the region symbol; empty means no badge.
 */
private data class AChip(val label: String, val note: String)
@Composable
private fun AncestryPill(c: AChip) = Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    Box(Modifier.size(7.dp).background(TG.terracotta, CircleShape))
    Text(c.label, style = tgBody(12, Semibold), color = TG.inkMed)
    if (c.note.isNotEmpty()) Box(modifier = Modifier.border(0.5.dp, TG.terracotta.copy(alpha = 0.5f), CircleShape)) {
        Text(c.note, style = tgBody(9.5, Semibold), color = TG.terracotta,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp))
    }
}
