package cn.mellatec.health.profile

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.mellatec.health.ai.CheckupHistory
import cn.mellatec.health.ai.HealthGuidanceContext
import cn.mellatec.health.ai.HealthGuidanceStore
import cn.mellatec.health.data.PersonalProfile
import cn.mellatec.health.data.Store
import cn.mellatec.health.data.query
import cn.mellatec.health.ui.ArchivePalette
import cn.mellatec.health.ui.DialogButton
import cn.mellatec.health.ui.GeneHealthArea
import cn.mellatec.health.ui.LocalNav
import cn.mellatec.health.ui.MedPalette
import cn.mellatec.health.ui.RowDivider
import cn.mellatec.health.ui.SFIcon
import cn.mellatec.health.ui.Screen
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.TGAlert
import cn.mellatec.health.ui.TGTextAlert
import cn.mellatec.health.ui.archiveCard
import cn.mellatec.health.ui.Medium
import cn.mellatec.health.ui.Semibold
import cn.mellatec.health.ui.tap
import cn.mellatec.health.ui.tgBody
import cn.mellatec.health.ui.tgTitle
import kotlinx.coroutines.launch

@Composable
fun HealthArchiveView() {
    val db = Store.shared
    val nav = LocalNav.current
    val metrics = query { metrics.sortedBy { m -> m.date } }
    val fields = query { profileFields.toList() }
    val personal = query { personals.firstOrNull() }
    val profile = query { healthProfiles.firstOrNull() }
    val chats = query { chats.sortedBy { c -> c.date } }
    val meds = query { meds.toList() }
    val doseLogs = query { doseLogs.toList() }
    val store = HealthGuidanceStore
    val report = store.report
    var showGeneImport by remember { mutableStateOf(false) }
    var reportAlertMessage by remember { mutableStateOf<String?>(null) }
    var editingName by remember { mutableStateOf(false) }
    val expanded = remember { mutableStateListOf<String>() }
    val coroutineScope = rememberCoroutineScope()

    val inputCount = fields.count { it.filled }
    val sessionCount = CheckupHistory.reports(metrics).size
    // A report always counts as at least one gene source, even when it has no stored sources: no
    // report gives 0, a report with null or empty sources gives 1, and a report with 3 sources
    // gives 3.
    val sourceCount = if (report != null) maxOf(report.sources?.size ?: 0, 1) else 0
    // Any single filled field counts as the questionnaire being done, even if the done flag was
    // never set.
    val hasQuestionnaire = inputCount > 0 || personal?.questionnaireDone == true
    // A report without stored sources predates the current format and has to be imported again
    val needsReimport = report != null && report.sources.isNullOrEmpty()
    val activeMedCount = meds.count { m -> !m.archived }
    val highlights = HealthArchiveHighlight.select(report)
    val context = HealthGuidanceContext.build(personal, profile, fields, chats, metrics)

    // This is keyed on the fingerprint, so loading only reruns when the guidance inputs change.
    // When the key changes, the running effect and its child launch are cancelled before the new
    // load starts.
    LaunchedEffect(context.fingerprint) {
        launch { store.load(context) }
    }

    val inputName = personal?.displayName?.trim().orEmpty()
    val geneName = report?.meta?.name?.trim().orEmpty()
    // The typed name always wins. The report name is used only when nothing was typed, and the
    // fixed placeholder only when both are empty.
    val displayName = when {
        inputName.isEmpty() -> geneName.ifEmpty { "我的档案" }
        geneName.isEmpty() -> inputName
        else -> inputName
    }
    // The confirm bar appears only when both names are non-empty, neither contains the other, and
    // this gene name has not already been confirmed. A name that partly matches the other is
    // treated as the same person. Confirming stores the gene name, so the bar stays hidden until
    // the report carries a different name.
    val isDistinctFromInput = inputName.isNotEmpty() &&
        geneName.isNotEmpty() &&
        !geneName.contains(inputName) &&
        !inputName.contains(geneName) &&
        personal?.confirmedReportName != geneName

    // An empty stored sex counts as unset, so the report's sex is used. If neither is set, the
    // empty key finds nothing in the map below.
    val sex = personal?.sex?.ifEmpty { null } ?: report?.meta?.sex ?: ""
    // Unknown sex codes miss the map and give null, and an age of 0 or less is dropped. Nulls are
    // removed, so "F" with age 30 gives "女 · 30 岁", while neither value gives null and the info
    // text is not shown.
    val infoLine = listOf(
        mapOf("M" to "男", "F" to "女", "男" to "男", "女" to "女", "male" to "男", "female" to "女")[sex],
        personal?.age?.takeIf { age -> age > 0 }?.let { "$it 岁" }
    ).filterNotNull().joinToString(" · ").ifEmpty { null }

    // Each of the three sources adds one, giving a value from 0 to 3. With 2 of 3, the bar below
    // fills 2/3 ≈ 0.67 of its width.
    val completedSources = listOf(hasQuestionnaire, sourceCount > 0, sessionCount > 0).count { it }

    Screen("我的健康档案", true) {
        Column(verticalArrangement = Arrangement.spacedBy(24.dp)) {
            // Header card
            Column(
                modifier = Modifier.fillMaxWidth()
                    .background(ArchivePalette.hero, RoundedCornerShape(20.dp))
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // Identity
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(verticalAlignment = Alignment.Bottom) {
                        Row(
                            modifier = Modifier.tap { editingName = true },
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Bottom
                        ) {
                            Text(displayName, color = ArchivePalette.ink, style = tgTitle(22))
                            SFIcon(
                                "pencil", TG.sageInk.copy(alpha = 0.7f), 14.dp,
                                Modifier.padding(bottom = 4.dp)
                            )
                        }
                        if (infoLine != null) {
                            Text(
                                "  $infoLine", modifier = Modifier.padding(bottom = 2.dp),
                                color = TG.sageInk, style = tgBody(14)
                            )
                        }
                    }

                    // Name confirm bar
                    if (isDistinctFromInput) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            SFIcon("exclamationmark.circle", MedPalette.tone, 13.dp)
                            Text("基因报告受检人：$geneName", color = MedPalette.tone, style = tgBody(12))
                            Text(
                                "是我本人",
                                modifier = Modifier
                                    .background(Color.White.copy(alpha = 0.8f), CircleShape)
                                    .tap {
                                        // fetchOrCreate makes sure a profile exists even when none
                                        // has been stored yet. The change is only persisted by the
                                        // save that follows.
                                        PersonalProfile.fetchOrCreate(db).confirmedReportName = geneName
                                        db.save()
                                    }
                                    .padding(horizontal = 8.dp, vertical = 3.dp),
                                color = ArchivePalette.accent, style = tgBody(12, Semibold)
                            )
                        }
                    }
                }

                // Completeness
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row {
                        Text("档案完整度", color = TG.sageInk, style = tgBody(13, Medium))
                        Spacer(Modifier.weight(1F))
                        Text("$completedSources/3", color = TG.sageInk, style = tgBody(13, Semibold))
                    }
                    // Animates the bar whenever the number of completed sources changes.
                    val progress by animateFloatAsState(completedSources / 3f, label = "c")
                    Box(
                        Modifier.fillMaxWidth().height(6.dp)
                            .background(Color.White.copy(alpha = 0.7f), CircleShape)
                    ) {
                        Box(
                            Modifier.fillMaxHeight().fillMaxWidth(progress)
                                .background(ArchivePalette.accent, CircleShape)
                        )
                    }
                }

                // Sources
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SourcePill("基础画像", hasQuestionnaire, 0, Modifier.weight(1F)) {
                        nav.push { ProfileBasicsView() }
                    }
                    SourcePill("基因报告", sourceCount > 0, sourceCount, Modifier.weight(1F)) {
                        nav.push { GeneReportsView() }
                    }
                    SourcePill("体检报告", sessionCount > 0, sessionCount, Modifier.weight(1F)) {
                        nav.push { CheckupReportsView() }
                    }
                }
            }

            // Health areas
            Row(modifier = Modifier.fillMaxWidth()) {
                for (area in GeneHealthArea.entries) {
                    // The medication tile counts active, non-archived medicines instead of
                    // guidance items. Other tiles count the items in the guidance section whose
                    // key matches the area id, and show 0 when there is no report, guidance or
                    // matching section.
                    val count = if (area == GeneHealthArea.medication) {
                        activeMedCount
                    } else {
                        report?.guidance?.sections?.firstOrNull { it.key == area.id }?.items?.size ?: 0
                    }
                    Column(
                        modifier = Modifier.weight(1F).tap { nav.push { GeneAreaDetailView(area) } },
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Box {
                            Box(
                                Modifier.size(58.dp)
                                    .background(area.color.copy(alpha = 0.12f), RoundedCornerShape(18.dp)),
                                contentAlignment = Alignment.Center
                            ) {
                                SFIcon(area.icon, area.color, 26.dp)
                            }
                            // The badge is drawn only for a positive count.
                            if (count > 0) {
                                // The offset pushes the badge past the tile's top-end corner. The
                                // border in the page background colour separates it from the tile,
                                // and the 19dp minimum keeps a single digit round.
                                Box(
                                    Modifier.align(Alignment.TopEnd)
                                        .offset(6.dp, (-6).dp)
                                        .border(2.dp, ArchivePalette.background, CircleShape)
                                        .background(
                                            if (area == GeneHealthArea.medication) MedPalette.tone else area.color,
                                            CircleShape
                                        )
                                        .padding(horizontal = 5.dp)
                                        .defaultMinSize(19.dp, 19.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text(count.toString(), color = Color.White, style = tgTitle(11))
                                }
                            }
                        }
                        Text(area.title, color = ArchivePalette.ink, style = tgBody(12, Medium), maxLines = 1)
                    }
                }
            }

            // Guidance status
            if (store.generating) {
                Row(
                    modifier = Modifier.fillMaxWidth().archiveCard(14.dp)
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    CircularProgressIndicator(
                        Modifier.size(16.dp), color = ArchivePalette.accent, strokeWidth = 2.dp
                    )
                    // The section total is fixed at 5. Once all 5 are done, generation is still
                    // running only for the overview.
                    Text(
                        if (store.completedSections == 5) "指导已完成，正在生成综合概览…"
                        else "小真正在整理个性化指导，已完成 ${store.completedSections}/5",
                        color = ArchivePalette.secondary, style = tgBody(13)
                    )
                }
            } else if (report?.guidance == null) {
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .background(ArchivePalette.hero, RoundedCornerShape(14.dp))
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    SFIcon("sparkles", ArchivePalette.accent, 16.dp)
                    Text(
                        store.error ?: when {
                            report == null -> "导入基因报告，生成五方面的个性化指导"
                            needsReimport -> "报告是旧版格式，重新导入后可生成个性化指导"
                            else -> "报告已就绪，可以生成五方面的个性化指导"
                        },
                        modifier = Modifier.weight(1F),
                        color = ArchivePalette.ink,
                        style = tgBody(13).copy(lineHeight = 19.sp)
                    )
                    Text(
                        if (report == null) "导入" else if (needsReimport) "重新导入" else "生成",
                        modifier = Modifier.tap {
                            // Generation is offered only for a report with stored sources. Without
                            // a report, or with a source-less one, the same button opens the
                            // import sheet instead, matching the label above.
                            if (report != null && !needsReimport) {
                                coroutineScope.launch { store.generate() }
                            } else {
                                showGeneImport = true
                            }
                        },
                        color = ArchivePalette.accent, style = tgBody(13, Semibold)
                    )
                }
            }

            // Focus list
            val focusItems = FocusFeed.build(highlights, report, meds, doseLogs, metrics)
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("重点关注", color = ArchivePalette.ink, style = tgTitle(18))
                if (focusItems.isEmpty()) {
                    // The first message is for when there is no report, no metrics and no
                    // medicines. The second is for when data exists but nothing was flagged.
                    Text(
                        if (report == null && metrics.isEmpty() && meds.isEmpty())
                            "添加体检、基因报告或药品后，这里会列出最值得关注的几件事。"
                        else "目前没有需要特别关注的事。",
                        modifier = Modifier.fillMaxWidth().archiveCard().padding(16.dp),
                        color = ArchivePalette.secondary,
                        style = tgBody(14).copy(lineHeight = 20.sp)
                    )
                } else {
                    Column(modifier = Modifier.fillMaxWidth().archiveCard()) {
                        focusItems.forEachIndexed { index, item ->
                            if (index > 0) {
                                RowDivider(34.dp)
                            }
                            // Expansion is tracked by item id rather than index, so an open row
                            // stays open when the feed is rebuilt or reordered. Ids are expected
                            // to be unique within the feed.
                            FocusRow(item, expanded.contains(item.id)) {
                                if (expanded.contains(item.id)) {
                                    expanded.remove(item.id)
                                } else {
                                    expanded.add(item.id)
                                }
                            }
                        }
                    }
                }
            }

            Text(
                "健康指导用于健康管理参考。可查看每项建议的依据，并结合实际情况与专业人员讨论。",
                color = ArchivePalette.secondary,
                style = tgBody(12).copy(lineHeight = 18.sp)
            )
        }
    }

    if (showGeneImport) {
        GeneSourceImportView({ showGeneImport = false }) { _, message ->
            reportAlertMessage = message
            // Reloading makes the newly imported report replace the one read at the top of this
            // screen.
            HealthGuidanceStore.reload()
        }
    }

    if (editingName) {
        // The field is prefilled with the trimmed name. Saving an empty name makes the header fall
        // back to the report name or the placeholder.
        TGTextAlert(
            "你的名字",
            "会显示在健康档案上，小真也会这样称呼你。",
            inputName,
            "名字或称呼",
            onConfirm = {
                PersonalProfile.fetchOrCreate(db).displayName = it.trim()
                db.save()
            },
            onDismiss = { editingName = false }
        )
    }

    // Alerts
    reportAlertMessage?.let { msg ->
        TGAlert(
            "报告已导入", msg,
            listOf(DialogButton("好的", DialogButton.Role.cancel)),
            onDismiss = { reportAlertMessage = null }
        )
    }
}


@Composable
private fun SourcePill(label: String, active: Boolean, count: Int, modifier: Modifier, onClick: () -> Unit) {
    Column(
        modifier = modifier
            .padding(horizontal = 9.dp, vertical = 9.dp)
            .tap { onClick() },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            SFIcon(if (active) "checkmark.circle.fill" else "circle",
                if (active) TG.sage else TG.sage.copy(alpha = 0.4F), 12.dp)
            Text(label, color = ArchivePalette.ink, style = tgBody(12, Semibold))
        }
        // The count line needs both an active source and a positive count. The basics pill always
        // passes 0, so it never shows one.
        if (active && count > 0) {
            Text("$count 项", color = TG.sageInk, style = tgBody(10))
        }
    }
}

// ── Focus Rows ────────────────────────────────────────────────────

@Composable
private fun FocusRow(item: FocusItem, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.tap { onClick() },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Items without a tone use the accent colour.
        SFIcon(item.icon, item.tone ?: ArchivePalette.accent, 16.dp)
        Text(item.title, color = ArchivePalette.ink, style = tgBody(14, Medium))
        Spacer(Modifier.weight(1F))
        Text(item.value, color = ArchivePalette.ink, style = tgBody(14, Semibold))
        // The chevron turns 90 degrees to point down while its row is expanded.
        SFIcon(
            "chevron.right", ArchivePalette.secondary.copy(alpha = 0.7F), 12.dp,
            Modifier.rotate(if (selected) 90F else 0F)
        )
    }
}
