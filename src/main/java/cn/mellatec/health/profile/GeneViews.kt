/*
 * Renders the gene report screens in Compose: an entry screen that shows either an upload prompt
 * or an overview of the stored structured report, a list for one report section with group chips
 * and folding, a per-item detail page, a text search across all items, and guidance pages grouped
 * by health area. Screens move between each other through the Nav from LocalNav, pushing a screen
 * with an item and its section or with the whole report. Each screen keeps its own state in
 * remember blocks: the loaded report, the open import view, the merge message, the search text,
 * the chip filter and the open ids. That state resets when a screen leaves composition. After an
 * import, the entry screen reloads the structured report and calls HealthGuidanceStore.reload(),
 * and the deep guidance page prefers HealthGuidanceStore.report over the report it is given.
 */
package cn.mellatec.health.profile

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.mellatec.health.ai.GeneGuidance
import cn.mellatec.health.ai.GeneReportData
import cn.mellatec.health.ai.GeneReportStore
import cn.mellatec.health.ai.GeneRisk
import cn.mellatec.health.ai.HealthGuidanceStore
import cn.mellatec.health.data.query
import cn.mellatec.health.ui.ArchivePalette
import cn.mellatec.health.ui.DialogButton
import cn.mellatec.health.ui.FormRow
import cn.mellatec.health.ui.FormSection
import cn.mellatec.health.ui.GeneHealthArea
import cn.mellatec.health.ui.GlassCircle
import cn.mellatec.health.ui.LocalNav
import cn.mellatec.health.ui.MedPrimaryButton
import cn.mellatec.health.ui.Nav
import cn.mellatec.health.ui.RowDivider
import cn.mellatec.health.ui.SFIcon
import cn.mellatec.health.ui.Screen
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.TGAlert
import cn.mellatec.health.ui.WhiteCard
import cn.mellatec.health.ui.archiveCard
import cn.mellatec.health.ui.Bold
import cn.mellatec.health.ui.FormBackground
import cn.mellatec.health.ui.hex
import cn.mellatec.health.ui.Medium
import cn.mellatec.health.ui.Semibold
import cn.mellatec.health.ui.softShadow
import cn.mellatec.health.ui.tap
import cn.mellatec.health.ui.tgBody
import cn.mellatec.health.ui.tgTitle
import kotlinx.coroutines.delay

/**
 * Shared line height for long body text on the guidance, item detail, ancestry and bullet cards,
 * so those paragraphs keep the same spacing even where the font size differs (13sp or 14sp).
 */
private val detailLineHeight = 20.sp

/**
 * Entry screen: with a structured report it hands off to GeneOverview, otherwise it shows an
 * upload prompt. Every add or upload control sets the same flag that shows GeneSourceImportView,
 * and a finished import reloads the report and may raise a merge alert.
 */
@Composable
fun GeneReportView() {
    // Read from GeneReportStore once, when the screen enters composition, and read again only in
    // onImported. Store changes made elsewhere are not picked up while this screen stays composed.
    var structured by remember { mutableStateOf<GeneReportData?>(GeneReportStore.loadStructured()) }
    // True while the import view is shown. The trailing plus, the empty-state button and
    // GeneOverview's add row all set it; only the import view's onDismiss clears it.
    var showGeneSource by remember { mutableStateOf(false) }
    // Message from the last import. While it is non-null the merge alert is shown, and the alert's
    // onDismiss sets it back to null, so each import raises at most one alert.
    var mergedMsg by remember { mutableStateOf<String?>(null) }

    Screen(
        title = "基因报告",
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 16.dp),
        trailing = {
            GlassCircle(name = "plus", color = TG.sage, onClick = { showGeneSource = true })
        }
    ) {
        // Copied into a local val so the null check can smart-cast, which a delegated var does not
        // allow.
        val data = structured
        if (data != null) {
            GeneOverview(data = data, onAddReport = { showGeneSource = true })
        } else {
            // Empty state when no structured report is stored: heading, explanation, and a card
            // whose button opens the same import flow as the toolbar plus.
            Column(modifier = Modifier.padding(2.dp), verticalArrangement = Arrangement.spacedBy(24.dp)) {
                Text("你的明曜基因报告", color = TG.ink, style = tgTitle(30))
                Text(
                    "从明曜获取检测结果，在这里查看重点提示、原始结论与报告来源。",
                    color = TG.inkMed,
                    style = tgBody(15).copy(lineHeight = 22.sp)
                )

                WhiteCard(modifier = Modifier.fillMaxWidth()) {
                    Column(verticalArrangement = Arrangement.spacedBy(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        SFIcon("dna", tint = TG.warmOrange, size = 56.dp)
                        Text("上传明曜报告后查看解读", color = TG.ink, style = tgTitle(24))
                        Text(
                            "导入 PDF 或分享图片后，这里会生成可折叠的基因解读；严重结果会以弹窗提醒。",
                            color = TG.inkMed,
                            fontSize = 15.sp,
                            lineHeight = 21.sp,
                            textAlign = TextAlign.Center
                        )
                        // Third path to the import view, alongside the toolbar plus and the
                        // overview's add row.
                        MedPrimaryButton(
                            title = "上传明曜基因报告",
                            sf = "plus",
                            modifier = Modifier.fillMaxWidth(),
                            onClick = { showGeneSource = true }
                        )
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(7.dp)
                        ) {
                            SFIcon("lock.fill", tint = TG.inkSoft, size = 10.dp)
                            // The privacy line comes from the private
                            // HealthProfileViewModel.Localized object at the end of this file.
                            Text(HealthProfileViewModel.Localized.ocrPrivacySubtitle, color = TG.inkSoft, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    }

    // The import view stays composed as long as showGeneSource is true; its onDismiss is the only
    // thing here that clears the flag.
    if (showGeneSource) {
        // The first callback argument is ignored; the report is re-read from GeneReportStore
        // instead, and then HealthGuidanceStore.reload() runs, the same reload GeneDeepReportPage
        // runs when its refreshID changes. A null message m raises no alert.
        GeneSourceImportView(
            onDismiss = { showGeneSource = false },
            onImported = { _, m ->
                structured = GeneReportStore.loadStructured()
                mergedMsg = m
                HealthGuidanceStore.reload()
            }
        )
    }

    // Shown only while mergedMsg holds text. It has a single cancel-role button, and its onDismiss
    // resets the message to null.
    mergedMsg?.let { msg ->
        TGAlert(
            title = "报告已合并",
            message = msg,
            buttons = listOf(DialogButton("好的", role = DialogButton.Role.cancel)),
            onDismiss = { mergedMsg = null }
        )
    }
}

// MARK: - 概览（报告概览卡 + 小指标 + 重点提示 + 明细入口）

@Composable
private fun GeneOverview(data: GeneReportData, onAddReport: () -> Unit) {
    val nav = LocalNav.current
    // First personal profile, or null when there is none; its display name and confirmed report
    // name decide the heading below.
    val profile = query { personals.firstOrNull() }
    // A null profile or a null displayName becomes an empty string here, which falls through to
    // the report's own name below.
    val confirmedName = profile?.displayName?.trim().orEmpty()
    // 仅当档案确认的报告名与当前报告一致时才用档案里的显示名
    val reportName = when {
        // Example: with meta.name "A", a confirmedReportName of "A" and a displayName of " B ",
        // the heading uses "B". If confirmedReportName were "C", or displayName were blank, it
        // would use "A".
        confirmedName.isEmpty() -> data.meta.name
        profile?.confirmedReportName != data.meta.name -> data.meta.name
        else -> confirmedName
    }
    // Null sources count as none. An empty list switches both the explanatory copy and the add-row
    // label to the re-import wording.
    val sources = data.sources.orEmpty()
    // Sections keyed "limitations", or with keys starting "overview", are left out of every count.
    // Example: overview_a (3 items), limitations (2), disease (10) and pgx (5) give 2 sections and
    // 15 results.
    val medicalSections = data.sections.filterNot { it.key == "limitations" || it.key.startsWith("overview") }
    // Total item count over the kept sections; the report-details row further down reuses it.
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
            // Three equal-width stats (weight 1f each): merged reports, result count and section
            // count, each value drawn above its label.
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
            // The copy depends only on whether any source is recorded. With none, it asks for a
            // re-import so that later reports can be merged.
            Text(
                if (sources.isEmpty()) "这份历史报告缺少完整来源信息。请从索真重新导入，以便持续合并。"
                else "已汇总同一受检人的索真报告。新增报告会合并，相同报告再次导入会更新。",
                color = TG.inkMed, style = tgBody(13).copy(lineHeight = 19.sp),
            )
            // The whole row is the tap target and calls onAddReport, which in GeneReportView opens
            // the import view.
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
                // The hint beside the heading appears only when there is at least one highlight;
                // with none, the explanatory line below stands in for the list.
                if (data.highlights.isNotEmpty()) Text("先关注这几项", color = TG.inkSoft, style = tgBody(12))
            }
            if (data.highlights.isEmpty()) {
                Text("当前报告没有标记需要重点关注的结果。可在下方查看完整检测结果。", color = TG.inkMed, style = tgBody(14))
            }
            // Only the first four highlights are taken. One whose section key or item can't be
            // resolved is skipped by return@forEach, and no later highlight takes its place, so
            // fewer than four rows may show.
            data.highlights.take(4).forEach { highlight ->
                val section = data.sections.firstOrNull { it.key == highlight.sectionKey } ?: return@forEach
                // A highlight with a sourceID matches the item by id. Without one, it matches the
                // first item in that section with the same name.
                val item = section.items.firstOrNull {
                    if (highlight.sourceID != null) it.id == highlight.sourceID else it.name == highlight.name
                } ?: return@forEach
                // IntrinsicSize.Min height lets the 3dp bar's fillMaxHeight match the text column.
                // The background is the level's bg colour at 70% alpha, and a tap pushes
                // GeneOverviewItemDetail with the item and its section.
                Row(
                    Modifier.fillMaxWidth()
                        .height(IntrinsicSize.Min)
                        .background(GeneRisk.bg(highlight.level).copy(0.7f), RoundedCornerShape(14.dp))
                        .tap { nav.push { GeneOverviewItemDetail(item, section) } }.padding(14.dp),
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
            // The only entry to the full details here; a tap pushes GeneOverviewReportDetails with
            // the whole report.
            Row(
                Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(16.dp)).tap { nav.push { GeneOverviewReportDetails(data) } }.padding(18.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                SFIcon("doc.text.magnifyingglass", TG.inkMed, 26.dp)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("查看检测结果与报告来源", color = TG.ink, style = tgBody(15, Semibold))
                    // Uses the same medicalCount as the stat row, so both places show the same
                    // figure.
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

// ====================================================================
// MARK: - 健康指导部分详情页
// ====================================================================

@Composable
fun GeneGuidanceDetailView(
    area: GeneHealthArea,
    guide: GeneGuidance.Section,
    report: GeneReportData,
) {
    val nav = LocalNav.current

    // Ids of guidance items whose basis is unfolded. It survives recomposition but not leaving the
    // screen, and items that share an id open and close together.
    val expanded = remember { mutableStateListOf<String>() }

    Screen(title = area.title, contentPadding = PaddingValues(18.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SFIcon(area.icon, size = 28.dp, tint = area.color)
                Text(area.title, style = tgTitle(28), color = area.color)
            }
            Text(guide.summary, style = tgBody(15).copy(lineHeight = 22.sp), color = ArchivePalette.secondary)

            // Extra notes appear only for the nutrition and medication areas, on the area colour
            // at 10% alpha. Every other area shows just the summary above.
            if (area == GeneHealthArea.nutrition) {
                Text(
                    "优先从食物中保证摄入。基因倾向不代表已经缺乏，是否需要补充剂还要结合饮食与检查。",
                    style = tgBody(13),
                    modifier = Modifier.fillMaxWidth()
                        .background(area.color.copy(alpha = 0.1f), RoundedCornerShape(14.dp))
                        .padding(14.dp),
                    color = ArchivePalette.ink
                )
            }
            if (area == GeneHealthArea.medication) {
                Text(
                    "用药前向医生或药师提供检测结果，由专业人员结合实际用药评估。不要自行启停药或改变剂量。",
                    style = tgBody(13),
                    modifier = Modifier.fillMaxWidth()
                        .background(area.color.copy(alpha = 0.1f), RoundedCornerShape(14.dp))
                        .padding(14.dp),
                    color = ArchivePalette.secondary
                )
            }

            // One card per guidance item, in list order: title, reason, optional foods, numbered
            // actions, optional caution, then the foldable basis.
            for (item in guide.items) {
                Column(
                    modifier = Modifier.fillMaxWidth().archiveCard().padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    Text(item.title, style = tgTitle(21), color = ArchivePalette.ink)

                    // 解释
                    Text(item.why, style = tgBody(14).copy(lineHeight = detailLineHeight), color = ArchivePalette.secondary)

                    // With no foods, both the food heading and the list are skipped.
                    if (item.foods.isNotEmpty()) {
                        Text("适合你的食物选择", style = tgBody(14, Semibold), color = area.color)
                        for (food in item.foods) {
                            Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                                SFIcon("leaf", size = 16.dp, tint = area.color)
                                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                                    Text(food.name, style = tgBody(14, Semibold), color = TG.ink)
                                    Text(food.reason, style = tgBody(13), color = ArchivePalette.secondary)
                                }
                            }
                        }
                    }

                    // The actions heading is drawn even when actions is empty.
                    Text("可以这样做", style = tgBody(14, Semibold), color = area.color)

                    // Actions are numbered from 1 in list order; index 0 shows "1" in a 22dp
                    // tinted circle.
                    for ((i, s) in item.actions.withIndex()) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            Box(
                                Modifier.size(22.dp).background(area.color.copy(alpha = 0.10f), CircleShape),
                                contentAlignment = Alignment.Center,
                            ) { Text("${i + 1}", style = tgBody(12, Semibold), color = area.color) }
                            Text(s, style = tgBody(14).copy(lineHeight = 19.sp), color = ArchivePalette.secondary)
                        }
                    }

                    // The caution line is drawn only when the text is non-empty.
                    if (item.caution.isNotEmpty()) {
                        Text(item.caution, style = tgBody(12).copy(lineHeight = 17.sp), color = ArchivePalette.secondary)
                    }

                    // 展开查看分析依据
                    RowDivider()
                    // Read during composition, so the chevron and AnimatedVisibility switch
                    // together whenever the snapshot list changes.
                    val isOpen = expanded.contains(item.id)
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth().tap {
                            // An id is added only when absent and removed when present, so the
                            // list never holds the same id twice.
                            if (isOpen) expanded.remove(item.id) else expanded.add(item.id)
                        },
                    ) {
                        Text("查看分析依据", style = tgBody(13), color = TG.ink, modifier = Modifier.weight(1f))
                        SFIcon(
                            if (isOpen) "chevron.down" else "chevron.right",
                            size = 14.dp, tint = area.color,
                        )
                    }
                    // GeneGuidanceDetailContent is composed only while this item is open.
                    AnimatedVisibility(visible = isOpen) {
                        // Receives the full report as well as nav and the area, not just the item.
                        GeneGuidanceDetailContent(report, item, nav, area)
                    }
                }
            }
            // Footer under all the cards, shown whatever the area.
            Text("初步健康指导 · 可展开每项建议查看报告、问卷或用户输入依据", style = tgBody(12), color = ArchivePalette.secondary)
        }
    }
}

/**
 * Report details screen on FormBackground: a summary section, the imported-sources section and the
 * sections list. The three bodies are built by the composables GeneReportSummary,
 * GeneReportSourcesSection and GeneReportSectionsSection.
 */
@Composable
fun GeneReportDetailsView(data: GeneReportData) {
    val nav = LocalNav.current
    Screen(title = "报告明细", background = FormBackground, contentPadding = PaddingValues(top = 12.dp)) {
        FormSection {
            GeneReportSummary(data, nav)
        }

        // The imported reports section only appears when the report has sources
        val sources = data.sources ?: emptyList()
        if (sources.isNotEmpty()) {
            FormSection("已导入的索真报告") {
                GeneReportSourcesSection(sources)
            }
        }

        // Always drawn, even when the report has no sections.
        FormSection("检测板块") {
            GeneReportSectionsSection(data, nav)
        }
    }
}

/** 摘要：先是搜索全部检测结果，再是基因深度解读（末行不画分隔线）。 */
@Composable
private fun ColumnScope.GeneReportSummary(data: GeneReportData, nav: Nav) {
    // Search row: its content is the searchAllResultsRow lambda declared further down, and a tap
    // pushes GeneReportSearch with the whole report.
    FormRow(onClick = { nav.push { GeneReportSearch(data) } }, content = searchAllResultsRow)
    GeneReportDetailsFormSection(nav, data)
}

/**
 * Lists one section's items grouped by each item's group string. It shows a chip per named group
 * and, for long sections with several groups, foldable group headers.
 */
@Composable
fun GeneSectionListView(section: GeneReportData.Section) {
    val nav: Nav = LocalNav.current
    // "全部" (all) means no filter; any other value is a group name picked from the chips.
    var filter by remember { mutableStateOf("全部") }
    // Groups currently unfolded in folding mode; like the filter, it resets when the screen leaves
    // composition.
    val expanded = remember { mutableStateListOf<String>() }

    // Distinct non-empty group names in first-appearance order. Ungrouped items get no chip of
    // their own.
    val groups = section.items.map { it.group }.filter { it.isNotEmpty() }.distinct()
    // Folding applies only with more than 60 items, no chip filter and at least two named groups.
    // Example: 80 items in 3 groups fold; 80 items in one group, or 50 in 3 groups, do not.
    val collapsible = section.items.size > 60 && filter == "全部" && groups.size > 1
    // Named groups come first, then "" if any item is ungrouped; with no named groups, the single
    // "" group holds every item. Example: groups [A, B] plus ungrouped items give [A, B, ""].
    val orderedGroups = if (groups.isNotEmpty()) groups + (if (section.items.any { it.group.isEmpty() }) listOf("") else emptyList()) else listOf("")
    // With a chip picked, only that group remains, so ungrouped items stay hidden until all is
    // chosen again.
    val visibleGroups = if (filter != "全部") orderedGroups.filter { it == filter } else orderedGroups

    Screen("基因报告", contentPadding = PaddingValues(start = 16.dp, top = 6.dp, end = 16.dp)) {
        Text(section.title, style = tgTitle(28), color = TG.ink)
        Text(
            section.subtitle, style = tgBody(13), color = TG.inkSoft,
            modifier = Modifier.padding(top = 4.dp, bottom = 12.dp)
        )

        // chip filter
        if (groups.isNotEmpty()) {
            // The chips scroll sideways; the row exists only when at least one named group exists.
            Row(modifier = Modifier.horizontalScroll(rememberScrollState())
                .padding(bottom = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The all chip is put first. The picked chip gets sage fill and white text; the
                // others get white fill with a border.
                for (tab in listOf("全部") + groups) {
                    val picked = filter == tab
                    Text(
                        tab, style = tgBody(13, if (picked) Medium else FontWeight.Normal),
                        color = if (picked) Color.White else TG.inkMed,
                        modifier = Modifier.background(if (picked) TG.sage else Color.White, CircleShape)
                            .border(1.dp, if (picked) Color.Transparent else TG.border, CircleShape)
                            .tap { filter = tab }
                            .padding(horizontal = 14.dp, vertical = 6.dp)
                    )
                }
            }
        }

        // Groups are drawn in orderedGroups order, each as an optional header followed by its
        // rows.
        for (g in visibleGroups) {
            // Items are filtered per group by exact group string and keep their order within the
            // section.
            val rows = section.items.filter { it.group == g }
            if (collapsible) {
                // 行数多时按类别折叠，点击标题展开/收起
                val abnormal = rows.count { it.level == "high" || it.level == "mid" }
                // Open state is read from expanded. The count above includes only items with level
                // "high" or "mid" in this group; e.g. 12 rows with 2 high and 1 mid show "3".
                val isOpen = expanded.contains(g)
                Row(modifier = Modifier.fillMaxWidth()
                    .padding(bottom = if (isOpen) 6.dp else 8.dp)
                    .softShadow(RoundedCornerShape(14.dp), strength = 0.5f)
                    .background(Color.White, RoundedCornerShape(14.dp))
                    .tap {
                        // Checks expanded again at tap time, rather than the isOpen captured at
                        // composition, before toggling.
                        if (expanded.contains(g)) expanded.remove(g) else expanded.add(g)
                    }
                    .padding(horizontal = 16.dp, vertical = 13.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The empty group is labelled "其他" (other) in the header.
                    Text(g.ifEmpty { "其他" }, style = tgBody(14, Semibold), color = TG.ink)
                    Text("${rows.size} 条", style = tgBody(12), color = TG.inkSoft)
                    // The attention pill shows only when the group has high or mid items. It
                    // always uses the "high" colours, whichever levels were counted.
                    if (abnormal > 0) {
                        Text("$abnormal 需关注",
                            style = tgBody(11, Semibold),
                            color = GeneRisk.fg("high"),
                            modifier = Modifier.background(GeneRisk.bg("high"), CircleShape)
                                .padding(horizontal = 8.dp, vertical = 2.dp)
                        )
                    }
                    Spacer(Modifier.weight(1f))
                    SFIcon(if (isOpen) "chevron.down" else "chevron.right", TG.inkFaint, 13.dp)
                }
            } else if (g.isNotEmpty()) {
                // Without folding, named groups get a small caption and the "" group gets none.
                Text(g, style = tgBody(12, Semibold), color = TG.inkMed,
                    modifier = Modifier.padding(start = 4.dp, bottom = 8.dp, top = 4.dp))
            }

            // Rows are drawn when folding is off, or when this group has been unfolded.
            if (!collapsible || expanded.contains(g)) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 14.dp)
                        .softShadow(RoundedCornerShape(16.dp), strength = 0.6f)
                        .background(Color.White, RoundedCornerShape(16.dp))
                ) {
                    // Each row pushes GeneOverviewItemDetail with the item and this section.
                    rows.forEachIndexed { i, item ->
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .tap {
                                    nav.push { GeneOverviewItemDetail(item, section) }
                                }
                                .padding(horizontal = 16.dp, vertical = 14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                                Text(item.name, style = tgBody(15, Semibold), color = TG.ink)
                                if (item.sub.isNotEmpty()) Text(item.sub, style = tgBody(12), color = TG.inkSoft, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                            RiskBadge(item)
                            SFIcon("chevron.right", TG.inkFaint, 13.dp)
                        }
                        // Dividers go between rows only, none after the last one.
                        if (i < rows.size - 1) RowDivider(16.dp)
                    }
                }
            }
        }
    }
}

/**
 * Pill showing the item's badge, or GeneRisk.label(level) when the badge is empty. The colours
 * always follow the level, even when a badge replaces the text.
 */
@Composable
private fun RiskBadge(item: GeneReportData.Item) {
    val txt = item.badge.ifEmpty { GeneRisk.label(item.level) }
    Text(
        txt, style = tgBody(11, Semibold),
        color = GeneRisk.fg(item.level),
        maxLines = 1,
        modifier = Modifier
            .background(GeneRisk.bg(item.level), CircleShape)
            .padding(horizontal = 9.dp, vertical = 3.dp)
    )
}

/** 位点解读页 */
@Composable
fun GeneItemDetailView(item: GeneReportData.Item, sectionKey: String, parentTitle: String) {
    // An item without detail gets a Detail built with only the item's level, so the risk colour
    // and label below still come from that level.
    val d = item.detail ?: GeneReportData.Detail(level = item.level)
    // An item counts as a drug for key "pgx", "medicine", or a key starting "medicine_". Example:
    // "medicine_statin" counts; "medicines" does not.
    val isDrug = sectionKey == "pgx" || sectionKey == "medicine" || sectionKey.startsWith("medicine_")
    // Disease covers disease, cancer and genetic keys, either exact or with an underscore suffix.
    // It only switches the status-card heading between risk level and result.
    val isDisease = sectionKey == "disease" || sectionKey.startsWith("disease_") ||
        sectionKey == "cancer" || sectionKey.startsWith("cancer_") ||
        sectionKey == "genetic" || sectionKey.startsWith("genetic_")
    val rc = GeneRisk.fg(d.level) // 风险等级实色（描边 / 强调）
    Screen(item.name, contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 6.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // 祖源：专属英雄卡
            d.ancestry?.let { AncestryHero(it, sectionKey) }

            // 用药条目的状态卡：白底 + 风险色描边 + 风险色标签
            if (d.ancestry == null && isDrug) {
                // Ancestry comes first: with ancestry set, neither status card is drawn. Drug
                // items get a white card with a 1.5dp border in the risk colour at 30% alpha.
                Column(verticalArrangement = Arrangement.spacedBy(14.dp),
                    modifier = Modifier.fillMaxWidth().softShadow(RoundedCornerShape(20.dp), 0.6f)
                        .background(Color.White, RoundedCornerShape(20.dp))
                        .border(1.5.dp, rc.copy(alpha = 0.3f), RoundedCornerShape(20.dp))
                        .padding(18.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(item.badge.ifEmpty { GeneRisk.label(d.level) },
                            style = tgBody(12, Semibold), color = rc,
                            modifier = Modifier.background(GeneRisk.bg(d.level), CircleShape)
                                .padding(horizontal = 12.dp, vertical = 5.dp))
                        Spacer(Modifier.weight(1f))
                        if (d.evidence.isNotEmpty()) Text("证据 · ${d.evidence}", style = tgBody(11), color = TG.inkSoft)
                    }
                    // Drug metrics use light cells with values in the risk colour (dark=false,
                    // riskColor=true).
                    if (d.metrics.isNotEmpty()) MetricBlocks(d, false, true)
                }
            } else
            // 疾病条目的状态卡：风险色渐变满填 + 白字
            if (d.ancestry == null) {
                // Every other item without ancestry gets this card: a gradient from the full risk
                // colour to 82% alpha, with a matching shadow and white text.
                Column(verticalArrangement = Arrangement.spacedBy(14.dp),
                    modifier = Modifier.fillMaxWidth()
                        .shadow(10.dp, RoundedCornerShape(20.dp), spotColor = rc.copy(alpha = 0.5f))
                        .background(Brush.linearGradient(listOf(rc, rc.copy(alpha = 0.82f))), RoundedCornerShape(20.dp))
                        .padding(18.dp)) {
                    Row {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // Disease-like keys are headed as a risk level; everything else, e.g.
                            // a "nutrition" key, is headed as a result.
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
                    // Dark cells: translucent white backgrounds with white values, set by
                    // dark=true.
                    if (d.metrics.isNotEmpty()) MetricBlocks(d, true, false)
                    // The knowledge version line appears only when the value is non-null and
                    // non-empty, and only on this card, never on the drug card.
                    d.knowledgeVersion?.takeIf { it.isNotEmpty() }?.let {
                        Text("知识版本：$it", style = tgBody(11), color = Color.White.copy(alpha = 0.8f))
                    }
                }
            }

            // 关键 / 相关位点
            if (d.loci.isNotEmpty()) {
                // Loci table: rsid takes the remaining width, while the other three columns use
                // fixed widths of 64, 56 and 52dp so that header and rows line up.
                Column(modifier = Modifier.fillMaxWidth().softShadow(RoundedCornerShape(16.dp), 0.6f)
                    .background(Color.White, RoundedCornerShape(16.dp)).padding(16.dp)) {
                    Text(if (isDrug) "相关位点" else "关键位点", style = tgBody(14, Semibold), color = TG.ink,
                        modifier = Modifier.padding(bottom = 12.dp))
                    Row(modifier = Modifier.padding(bottom = 8.dp)) {
                        Text("rsID", style = tgBody(11), color = TG.inkSoft, modifier = Modifier.weight(1f))
                        Text("等位", style = tgBody(11), color = TG.inkSoft, modifier = Modifier.width(64.dp))
                        Text("你的型", style = tgBody(11), color = TG.inkSoft, modifier = Modifier.width(56.dp))
                        // The last header reads function for drugs and contribution otherwise,
                        // right-aligned like its cells.
                        Text(if (isDrug) "功能" else "贡献", style = tgBody(11), color = TG.inkSoft, modifier = Modifier.width(52.dp), textAlign = TextAlign.End)
                    }
                    RowDivider()
                    d.loci.forEachIndexed { idx, locus ->
                        Row(verticalAlignment = Alignment.Top, modifier = Modifier.padding(vertical = 10.dp)) {
                            Text(locus.rsid, fontFamily = FontFamily.Monospace, fontSize = 13.sp, color = TG.ink, modifier = Modifier.weight(1f))
                            Text(locus.allele, style = tgBody(13), color = TG.inkMed, modifier = Modifier.width(64.dp))
                            // Flagged loci draw the genotype and note in semibold risk colour;
                            // unflagged ones use the muted colours.
                            Text(locus.yourType, style = tgBody(13, if (locus.flagged) Semibold else FontWeight.Normal), color = if (locus.flagged) rc else TG.inkMed, modifier = Modifier.width(56.dp))
                            Text(locus.note, style = tgBody(11, if (locus.flagged) Semibold else FontWeight.Normal), color = if (locus.flagged) rc else TG.inkSoft, modifier = Modifier.width(52.dp), textAlign = TextAlign.End)
                        }
                        // Dividers go between loci only, none under the last row.
                        if (idx < d.loci.size - 1) RowDivider()
                    }
                }
            }

            // 原理 / 意义
            if (d.scienceWhat.isNotEmpty() || d.scienceMeaning.isNotEmpty()) {
                // Drawn if either text exists. The 14dp gap under the first text is kept only when
                // the meaning text follows it.
                Column(modifier = Modifier.fillMaxWidth().softShadow(RoundedCornerShape(16.dp), 0.6f)
                    .background(Color.White, RoundedCornerShape(16.dp)).padding(16.dp)) {
                    if (d.scienceWhat.isNotEmpty()) {
                        Text("这是什么", style = tgBody(14, Semibold), color = TG.ink,
                            modifier = Modifier.padding(bottom = 8.dp))
                        Text(d.scienceWhat, style = tgBody(13).copy(lineHeight = detailLineHeight), color = TG.inkMed,
                            modifier = Modifier.padding(bottom = if (d.scienceMeaning.isEmpty()) 0.dp else 14.dp))
                    }
                    if (d.scienceMeaning.isNotEmpty()) {
                        // Drug items head the meaning as why; other items head it as what it means
                        // for you.
                        Text(if (isDrug) "为什么" else "对你意味着", style = tgBody(14, Semibold), color = TG.ink,
                            modifier = Modifier.padding(bottom = 8.dp))
                        Text(d.scienceMeaning, style = tgBody(13).copy(lineHeight = detailLineHeight), color = TG.inkMed)
                    }
                }
            }

            // 建议
            if (d.advice.isNotEmpty()) {
                // Advice lines are numbered from 1 on a sage-tinted card headed as drug advice or
                // health advice.
                Column(verticalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.fillMaxWidth().background(TG.sageTint, RoundedCornerShape(16.dp))
                        .border(1.dp, TG.sage.copy(alpha = 0.2f), RoundedCornerShape(16.dp)).padding(16.dp)) {
                    Text(if (isDrug) "用药建议" else "健康建议", style = tgBody(14, Semibold), color = TG.sageInk)
                    d.advice.forEachIndexed { i, a ->
                        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            Text("${i + 1}", style = tgBody(13, Bold), color = TG.sage)
                            Text(a, style = tgBody(13).copy(lineHeight = 19.sp), color = TG.sageInk)
                        }
                    }
                }
            }

            // 说明
            if (d.medicalNote.isNotEmpty()) {
                // The medical note card appears whenever the note is non-empty, independent of the
                // other cards.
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
                // This fallback checks ancestry, loci, scienceWhat and advice only.
                // scienceMeaning, metrics and medicalNote do not hold it back, so sub can appear
                // beside them.
                Text(item.sub, style = tgBody(14).copy(lineHeight = detailLineHeight), color = TG.inkMed,
                    modifier = Modifier.fillMaxWidth().softShadow(RoundedCornerShape(16.dp), 0.6f)
                        .background(Color.White, RoundedCornerShape(16.dp)).padding(16.dp))
            }
        }
    }
}

// Row of up to two metric blocks (label over value) for a gene report detail.
@Composable
private fun MetricBlocks(d: GeneReportData.Detail, dark: Boolean, riskColor: Boolean) {
    // Only the first two metrics appear, each with weight 1f, so a single metric fills the row and
    // two split it evenly.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        for (m in d.metrics.take(2)) {
            val cellBg = if (dark) Color.White.copy(alpha = 0.16f) else hex("FBF6F4")
            val lab = if (dark) Color.White.copy(alpha = 0.80f) else TG.inkSoft
            // dark takes precedence over riskColor: dark gives white values, otherwise riskColor
            // gives the level's fg, otherwise ink.
            val vc = when {
                dark -> Color.White
                riskColor -> GeneRisk.fg(d.level)
                else -> TG.ink
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .background(cellBg, RoundedCornerShape(12.dp))
                    .padding(horizontal = 12.dp, vertical = 11.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(m.label, color = lab, style = tgBody(11))
                Text(m.value, color = vc, style = tgTitle(18))
            }
        }
    }
}

// ───────── 祖源英雄卡 ─────────
@Composable
private fun AncestryHero(ancestry: GeneReportData.Ancestry, lineName: String) {
    // Heading text uses mitochondrial wording only for lineName "mtdna"; every other key gets the
    // Y-chromosome wording.
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // 渐变高光卡
        Column(
            Modifier.fillMaxWidth()
                .shadow(10.dp, RoundedCornerShape(20.dp),
                    spotColor = hex("6E5E92").copy(alpha = 0.5f))
                .background(Brush.linearGradient(listOf(hex("8A7AA8"), hex("6E5E92"))),
                    RoundedCornerShape(20.dp))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Text(
                if (lineName == "mtdna") "你的线粒体单倍群" else "你的 Y 染色体单倍群",
                style = tgBody(12), color = Color.White.copy(alpha = 0.8f),
            )
            Text(ancestry.haplogroup, style = tgTitle(32), color = Color.White)
            Text(ancestry.region, style = tgBody(13), color = Color.White.copy(alpha = 0.85f))
        }

        // 溯源故事与时间线
        if (ancestry.story.isNotEmpty() || ancestry.timeline.isNotEmpty()) {
            // The story card appears when either the story or the timeline has content; its title
            // is drawn even when only the timeline exists.
            Column(Modifier.fillMaxWidth().softShadow(RoundedCornerShape(16.dp), 0.6f)
                .background(Color.White, RoundedCornerShape(16.dp))
                .padding(16.dp)) {
                Text("溯源故事", style = tgBody(14, Semibold), color = TG.ink,
                    modifier = Modifier.padding(bottom = 8.dp))
                if (ancestry.story.isNotEmpty()) {
                    Text(ancestry.story, style = tgBody(13).copy(lineHeight = detailLineHeight), color = TG.inkMed,
                        modifier = Modifier.padding(bottom = 14.dp))
                }
                // One row per timeline entry: a dot with a connector on the left, and the time
                // above the text on the right.
                for ((i, e) in ancestry.timeline.withIndex()) {
                    // IntrinsicSize.Min makes the row as tall as its text, so the connector's
                    // weight(1f) stretches down to the next dot.
                    Row(Modifier.height(IntrinsicSize.Min),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top) {
                        // 时间节点
                        Column(verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally) {
                            Box(Modifier.size(11.dp).background(hex("8A7AA8"), CircleShape))
                            // No connector under the last entry, so a one-entry timeline shows
                            // only a dot.
                            if (i < ancestry.timeline.size - 1) {
                                Box(Modifier.width(1.5.dp).weight(1f).background(hex("E0DAE8")))
                            }
                        }
                        Column(Modifier.padding(bottom = 14.dp), verticalArrangement = Arrangement.spacedBy(2.dp),
                            horizontalAlignment = Alignment.Start) {
                            Text(e.`when`, style = tgBody(13, Semibold), color = TG.ink)
                            Text(e.text, style = tgBody(12).copy(lineHeight = 17.sp), color = TG.inkSoft)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Card listing titles, each behind a sage dot. An empty list still draws the padded card.
 */
@Composable
private fun BulletedCard(titles: List<String>) {
    Column(
        Modifier.fillMaxWidth()
            .softShadow(RoundedCornerShape(16.dp), strength = 0.6f)
            .background(Color.White, RoundedCornerShape(16.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        for (t in titles) {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                Text("·", style = tgBody(14), color = TG.sage)
                Text(t, style = tgBody(13).copy(lineHeight = detailLineHeight), color = TG.inkSoft)
            }
        }
    }
}

// Gene search screen: filters the report items by the typed text and lists the matches grouped by section.
@Composable
fun GeneSearchView(data: GeneReportData) {
    val nav = LocalNav.current
    // The typed text starts empty each time the screen opens.
    var q by remember { mutableStateOf("") }
    // Every (section, item) pair in report order; its size also feeds the placeholder count.
    val all = data.sections.flatMap { s -> s.items.map { s to it } }
    // A blank query yields no hits. Otherwise the trimmed text is matched, ignoring case, as a
    // substring of name, sub or group; e.g. "CYP" matches an item named "cyp2c19".
    val hits = if (q.isBlank()) emptyList() else {
        val t = q.trim()
        all.filter { (_, it) ->
            it.name.contains(t, true) || it.sub.contains(t, true) || it.group.contains(t, true)
        }
    }
    // Shared by the delayed request below and the tap on the search capsule.
    val focus = remember { FocusRequester() }
    // Focus is requested 350ms after the screen enters composition, once. runCatching drops the
    // IllegalStateException FocusRequester throws if it is not attached yet.
    LaunchedEffect(Unit) { delay(350); runCatching { focus.requestFocus() } }
    Screen("搜索", contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp)) {
        // SF 风格搜索框（灰底胶囊 + 自绘）
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)
                .background(hex("767680").copy(alpha = 0.12f), RoundedCornerShape(10.dp))
                .tap { runCatching { focus.requestFocus() } }.padding(horizontal = 10.dp, vertical = 9.dp)) {
            SFIcon("magnifyingglass", TG.inkMed, 16.dp)
            Box(Modifier.weight(1f)) {
                // The placeholder is stacked under the field in the same Box and drawn only while
                // q is empty.
                if (q.isEmpty()) Text("搜索 ${all.size}+ 条结论", color = TG.inkSoft, style = tgBody(17))
                BasicTextField(q, { q = it }, Modifier.fillMaxWidth().focusRequester(focus), textStyle = tgBody(17).copy(color = TG.ink), singleLine = true, cursorBrush = SolidColor(TG.sage))
            }
        }
        // An empty query shows the hint. A query of only spaces is not empty, so it reaches the
        // results branch and reads 0 results.
        if (q.isEmpty()) {
            Text("搜索疾病、药物、营养特质…如「他汀」「阿尔茨海默」「咖啡因」", style = tgBody(13), color = TG.inkSoft,
                modifier = Modifier.padding(16.dp))
        } else {
            Text("找到 ${hits.size} 条结果", style = tgBody(12), color = TG.inkSoft,
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp))
            // groupBy keeps sections in the order of their first hit, which is report order. The
            // key is the section key, and the title comes from the first hit's section.
            hits.groupBy { it.first.key }.forEach { (_, list) ->
                val sectionTitle = list.first().first.title
                Text(sectionTitle, style = tgBody(12, Semibold), color = TG.sage,
                    modifier = Modifier.padding(start = 4.dp, bottom = 8.dp))
                // Each section's hits share one card. A tap pushes GeneOverviewItemDetail with the
                // item and its own section.
                Column(Modifier.fillMaxWidth().padding(bottom = 14.dp)
                    .softShadow(RoundedCornerShape(16.dp), 0.6f)
                    .background(Color.White, RoundedCornerShape(16.dp))) { list.forEachIndexed { idx, (s, it) ->
                    Row(Modifier.fillMaxWidth().tap { nav.push { GeneOverviewItemDetail(it, s) } }
                        .padding(horizontal = 16.dp, vertical = 13.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text(it.name, style = tgBody(15), color = TG.ink)
                            if (it.sub.isNotEmpty()) Text(it.sub, style = tgBody(12), color = TG.inkSoft, maxLines = 1)
                        }
                        RiskBadge(it)
                    }
                    // Dividers go between hits only, none after the last one.
                    if (idx < list.size - 1) RowDivider(16.dp)
                } }
            }
        }
    }
}

/** 搜索入口行：sage 放大镜图标 + "搜索全部检测结果" + inkFaint 右箭头。 */
private val searchAllResultsRow: @Composable RowScope.() -> Unit = {
    SFIcon("magnifyingglass", TG.sage, 18.dp)
    Spacer(Modifier.width(10.dp))
    Text(
        text = "搜索全部检测结果",
        color = TG.ink,
        style = tgBody(17),
        modifier = Modifier.weight(1f),
    )
    SFIcon("chevron.right", TG.inkFaint, 14.dp)
}

// MARK: - 基因深度解读（按健康方向汇总指导，点开看该方向详情）

@Composable
fun GeneDeepReportPage(data: GeneReportData, refreshID: Int) {
    val nav = LocalNav.current
    // A new refreshID reads the stored guidance again.
    LaunchedEffect(refreshID) { HealthGuidanceStore.reload() }
    // The store's copy has guidance that no longer matches the merged reports stripped.
    val report = HealthGuidanceStore.report ?: data
    // Guidance comes from the store's report when it has one, otherwise from the data passed in;
    // that same report is handed to each area's detail screen.
    val guidance = report.guidance
    Screen(title = "基因深度解读", contentPadding = PaddingValues(18.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
            // Null guidance and guidance with no sections both show the not-yet-generated message.
            if (guidance == null || guidance.sections.isEmpty()) {
                Text("健康指导尚未生成。导入报告后，小真会结合检测结果为各个方向生成指导。", style = tgBody(14).copy(lineHeight = detailLineHeight), color = TG.inkMed)
            } else {
                if (guidance.summary.isNotEmpty()) Text(guidance.summary, style = tgBody(15).copy(lineHeight = 22.sp), color = ArchivePalette.secondary)
                // Areas keep their declared order; an area without a guidance section is left out.
                for (area in GeneHealthArea.entries) {
                    // Sections are matched by key == area.id, and the first match wins. A guidance
                    // section whose key matches no area is never shown.
                    val section = guidance.sections.firstOrNull { it.key == area.id } ?: continue
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Tapping the area header pushes GeneGuidanceDetailView with the area, its
                        // section and the chosen report.
                        Row(
                            Modifier.fillMaxWidth().tap { nav.push { GeneGuidanceDetailView(area, section, report) } },
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            SFIcon(area.icon, area.color, 22.dp)
                            Text(area.title, style = tgTitle(21), color = area.color, modifier = Modifier.weight(1f))
                            SFIcon("chevron.right", TG.inkFaint, 14.dp)
                        }
                        if (section.summary.isNotEmpty()) Text(section.summary, style = tgBody(13).copy(lineHeight = detailLineHeight), color = TG.inkMed)
                        // Only the item titles appear here; the full items are shown on the area's
                        // detail screen.
                        BulletedCard(section.items.map { it.title })
                    }
                }
            }
        }
    }
}

/** 档案页文案。 */
private object HealthProfileViewModel {
    /**
     * Holds the constant privacy line used by GeneReportView's empty state.
     */
    object Localized {
        const val ocrPrivacySubtitle = "报告保存在本机，仅用于你的健康管理"
    }
}
