/*
 * Shows the personal health-archive screen. It reads metrics, profile fields, personal data,
 * chats, medicines and dose logs from the shared store through `query`, together with the current
 * report held by `HealthGuidanceStore`. From these it derives counts, a display name, a
 * completeness score and a guidance context. It lays out a header card, a row of health areas, a
 * guidance-status bar, an expandable focus list and a closing note. Guidance is refreshed whenever
 * the context fingerprint changes, generated on demand from the status bar, and refreshed again
 * after a gene report import. Edits to the name are written back through
 * `PersonalProfile.fetchOrCreate(db)` followed by `db.save()`.
 */
package cn.mellatec.health.profile

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextOverflow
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
import cn.mellatec.health.ui.Medium
import cn.mellatec.health.ui.RowDivider
import cn.mellatec.health.ui.SFIcon
import cn.mellatec.health.ui.Semibold
import cn.mellatec.health.ui.Screen
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.TGAlert
import cn.mellatec.health.ui.TGTextAlert
import cn.mellatec.health.ui.archiveCard
import cn.mellatec.health.ui.tap
import cn.mellatec.health.ui.tgBody
import cn.mellatec.health.ui.tgTitle
import kotlinx.coroutines.launch

@Composable
fun HealthArchiveView() {
    // Writes from this screen, such as the name edit and the report-name confirmation, go through
    // this shared store and are persisted with `save()`.
    val db = Store.shared
    val nav = LocalNav.current
    // Metrics are sorted by report date here, so every consumer below (checkup history, focus feed
    // and guidance context) receives them in date order.
    val metrics = query { metrics.sortedBy { m -> m.reportDate } }
    val fields = query { profileFields.toList() }
    // Only the first personal record and the first health profile are used; if there are none,
    // these are null and every later use falls back through `?.`.
    val personal = query { personals.firstOrNull() }
    val profile = query { healthProfiles.firstOrNull() }
    val chats = query { chats.sortedWith(ChatMessageOrderComparator()) }
    val meds = query { meds.toList() }
    val doseLogs = query { doseLogs.toList() }
    val store = HealthGuidanceStore
    // The report is read during composition. Reloading or regenerating it in `HealthGuidanceStore`
    // therefore changes what this screen shows.
    val report = store.report
    var showGeneImport by remember { mutableStateOf(false) }
    var reportAlertMessage by remember { mutableStateOf<String?>(null) }
    var editingName by remember { mutableStateOf(false) }
    // Holds the ids of focus rows that are currently open. It lives in `remember`, so it survives
    // recomposition but not the composable leaving the tree.
    val expanded = remember { mutableStateListOf<String>() }
    val coroutineScope = rememberCoroutineScope()

    // Counts only the profile fields marked filled. It is one of two ways the questionnaire source
    // can count as done.
    val inputCount = fields.count { it.filled }
    val sessionCount = CheckupHistory.reports(metrics).size
    // A report counts as at least one source even if it lists none. For example, a report with
    // three sources gives 3, a report whose sources are null gives 1, and no report gives 0.
    val sourceCount = if (report != null) maxOf(report.sources?.size ?: 0, 1) else 0
    val hasQuestionnaire = inputCount > 0 || personal?.questionnaireDone == true
    // A report without stored sources predates the current format and has to be imported again
    val needsReimport = report != null && report.sources.isNullOrEmpty()
    val activeMedCount = meds.count { m -> !m.archived }
    val highlights = HealthArchiveHighlight.select(report)
    // The context is rebuilt on every composition. Only its fingerprint is used as the effect key
    // below, so a rebuild with the same fingerprint does not trigger a refresh.
    val context = HealthGuidanceContext.build(personal, profile, fields, chats, metrics)

    // The effect restarts only when the fingerprint changes, and each restart cancels the previous
    // refresh. The inner `launch` runs as a child of the effect's scope, so it is also cancelled
    // if the screen leaves composition.
    LaunchedEffect(context.fingerprint) {
        launch { refreshHealthGuidance(store, context) }
    }

    // Both names are trimmed, so a name made only of spaces counts as empty. When both are empty,
    // the fallback title "我的档案" is shown.
    val inputName = personal?.displayName?.trim().orEmpty()
    val geneName = report?.meta?.name?.trim().orEmpty()
    val displayName = when {
        inputName.isEmpty() -> geneName.ifEmpty { "我的档案" }
        geneName.isEmpty() -> inputName
        else -> inputName
    }
    // The confirmation bar appears only when both names exist, neither contains the other, and
    // this gene name has not already been confirmed. For example, a gene name that contains the
    // typed name as a substring hides the bar.
    val isDistinctFromInput = inputName.isNotEmpty() &&
        geneName.isNotEmpty() &&
        !geneName.contains(inputName) &&
        !inputName.contains(geneName) &&
        personal?.confirmedReportName != geneName

    // An empty profile sex is turned into null so that the report's sex can fill in. If neither
    // gives a value, the empty string finds no entry in the map below.
    val sex = personal?.sex?.ifEmpty { null } ?: report?.meta?.sex ?: ""
    // Each part is either a mapped sex or an age above zero with "岁" appended. Unknown sex codes
    // and ages of 0 drop out. For example, "M" and 35 give "男 · 35 岁", and nothing usable gives
    // null, which hides the line.
    val infoLine = listOf(
        mapOf("M" to "男", "F" to "女", "男" to "男", "女" to "女", "male" to "男", "female" to "女")[sex],
        personal?.age?.takeIf { age -> age > 0 }?.let { "$it 岁" }
    ).filterNotNull().joinToString(" · ").ifEmpty { null }

    // Counts how many of the three sources are present. For example, a finished questionnaire, no
    // report and two checkups give 2, shown as "2/3".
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
                    // Name and info line share a bottom alignment so the smaller info text sits on
                    // the baseline area of the larger title.
                    Row(verticalAlignment = Alignment.Bottom) {
                        Row(
                            modifier = Modifier.tap { editingName = true },
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Bottom
                        ) {
                            // Tapping the name or its pencil icon sets `editingName`, which opens
                            // the text alert near the end of this function.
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
                        // Shows the gene report's name with a button. Storing that name as
                        // `confirmedReportName` makes `isDistinctFromInput` false on the next
                        // composition, which hides this bar.
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            SFIcon("exclamationmark.circle", MedPalette.tone, 13.dp)
                            Text("基因报告受检人：$geneName", color = MedPalette.tone, style = tgBody(12))
                            Text(
                                "是我本人",
                                modifier = Modifier
                                    .background(Color.White.copy(alpha = 0.8f), CircleShape)
                                    .tap {
                                        // `fetchOrCreate` ensures a personal record exists before
                                        // the write, and `save` persists it so the query above
                                        // emits the updated record.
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
                    // The completeness fraction is animated, so adding a source makes the bar grow
                    // instead of jumping. For example, 2 of 3 animates the width to about 0.667 of
                    // the track.
                    val progress by animateFloatAsState(completedSources / 3f, label = "c")
                    Box(
                        Modifier.fillMaxWidth().height(6.dp)
                            .background(Color.White.copy(alpha = 0.7f), CircleShape)
                    ) {
                        // The inner bar is sized as a fraction of the outer track's width; at 0 it
                        // has no visible width.
                        Box(
                            Modifier.fillMaxHeight().fillMaxWidth(progress)
                                .background(ArchivePalette.accent, CircleShape)
                        )
                    }
                }

                // Sources
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The profile pill always passes a count of 0, so it never shows a number. The
                    // other two pills show their counts once these exceed one.
                    SourcePill("基础画像", hasQuestionnaire, 0, Modifier.weight(1F)) {
                        nav.push { ProfileView() }
                    }
                    SourcePill("基因报告", sourceCount > 0, sourceCount, Modifier.weight(1F)) {
                        nav.push { GeneReportView() }
                    }
                    SourcePill("体检报告", sessionCount > 0, sessionCount, Modifier.weight(1F)) {
                        nav.push { CheckupArchiveView() }
                    }
                }
            }

            // Health areas
            Row(modifier = Modifier.fillMaxWidth()) {
                // Builds one column per enum entry with equal weight, so the row divides its width
                // evenly among all areas.
                for (area in GeneHealthArea.entries) {
                    // The medication badge counts non-archived medicines. Every other area counts
                    // the items in the guidance section whose key matches the area id, or 0 when
                    // there is no report, no guidance or no such section.
                    val count = if (area == GeneHealthArea.medication) {
                        activeMedCount
                    } else {
                        report?.guidance?.sections?.firstOrNull { it.key == area.id }?.items?.size ?: 0
                    }
                    Column(
                        modifier = Modifier.weight(1F).tap { nav.push { areaContent(area) } },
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
                            // A count of zero shows no badge at all. The badge is pinned to the
                            // icon's top-end corner, offset outward by 6dp.
                            if (count > 0) {
                                // The border is drawn in the page background colour, which
                                // visually separates the badge from the tile it overlaps.
                                // `defaultMinSize` keeps one-digit badges circular.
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
                // Generation in progress takes priority over any missing-guidance prompt or error,
                // and it is shown even when guidance already exists.
                Row(
                    modifier = Modifier.fillMaxWidth().archiveCard(14.dp)
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    CircularProgressIndicator(
                        Modifier.size(16.dp), color = ArchivePalette.accent, strokeWidth = 2.dp
                    )
                    // Reaching 5 completed sections switches the text to the final overview step;
                    // before that it shows progress as "n/5".
                    Text(
                        if (store.completedSections == 5) "指导已完成，正在生成综合概览…"
                        else "小真正在整理个性化指导，已完成 ${store.completedSections}/5",
                        color = ArchivePalette.secondary, style = tgBody(13)
                    )
                }
            } else if (report?.guidance == null) {
                // Shown only when nothing is generating and the report has no guidance yet,
                // including when there is no report at all.
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .background(ArchivePalette.hero, RoundedCornerShape(14.dp))
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    SFIcon("sparkles", ArchivePalette.accent, 16.dp)
                    // A stored error message replaces the default prompt. Otherwise the text
                    // depends on whether a report exists and whether it needs re-importing.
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
                    // The label and the tap action follow the same rule: generate only for a
                    // current-format report, otherwise open the gene import sheet.
                    Text(
                        if (report == null) "导入" else if (needsReimport) "重新导入" else "生成",
                        modifier = Modifier.tap {
                            // The generation coroutine runs in the screen's remembered scope, so
                            // it is cancelled if this composable leaves composition.
                            if (report != null && !needsReimport) {
                                coroutineScope.launch { generateHealthGuidance(store) }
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
            // Focus items are rebuilt on every composition from highlights, report, medicines,
            // dose logs and metrics.
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("重点关注", color = ArchivePalette.ink, style = tgTitle(18))
                if (focusItems.isEmpty()) {
                    // The empty state tells apart a user with no report, metrics or medicines from
                    // one who has data that produced nothing worth flagging.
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
                        // Dividers go only between rows, never above the first one.
                        focusItems.forEachIndexed { index, item ->
                            if (index > 0) {
                                RowDivider(34.dp)
                            }
                            // Tapping toggles the row's id in `expanded`. The `contains` check
                            // means an id is never added twice, so one removal always closes the
                            // row.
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

    // The import sheet closes through its first callback. Its second callback receives a message
    // that is then shown in the "报告已导入" alert.
    if (showGeneImport) {
        GeneSourceImportView({ showGeneImport = false }) { _, message ->
            reportAlertMessage = message
            // The store is reloaded before the refresh is launched, so the refresh works from the
            // newly imported report.
            HealthGuidanceStore.reload()
            // The new sources are guidance inputs: refresh reads the settings and regenerates.
            coroutineScope.launch { refreshHealthGuidance(store, context) }
        }
    }

    if (editingName) {
        // Prefills the current typed name. The confirmed text is trimmed before saving, so the
        // header shows exactly what `inputName` will read back.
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
private fun SourcePill(label: String, isPopulated: Boolean, count: Int, modifier: Modifier, onTap: () -> Unit) {
    // Populated pills use the calm ink colour; empty pills use the accent colour to invite the
    // user to add that source.
    val foreground = if (isPopulated) TG.sageInk else ArchivePalette.accent
    // Pill shell: populated pills get a translucent white fill, empty pills a dashed accent border.
    val base = modifier
        .background(if (isPopulated) Color.White.copy(alpha = 0.75f) else Color.White, CircleShape)
    // Starts as an empty modifier, so populated pills add no border when it is chained in below.
    var border: Modifier = Modifier
    // Draws a dashed rounded outline with a corner radius of half the height, matching the
    // `CircleShape` fill. Dashes are 4dp long with 3dp gaps, and the stroke is 1dp wide.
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
    // The tap handler is applied before the padding, so the whole padded pill, outline included,
    // responds to taps.
    Row(
        modifier = base.then(border).tap(onClick = onTap).padding(horizontal = 8.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A filled check marks a present source, and a plus marks one still to add.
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

// ── Focus Rows ────────────────────────────────────────────────────

// One expandable focus row: a level dot, title and tag in the header; when expanded,
// the detail, the reasoning, up to four actions, a note and the evidence.
@Composable
private fun FocusRow(row: FocusItem, expanded: Boolean, onClick: () -> Unit) {
    // Level 2 is shown in terracotta and level 1 in amber. Any other level, including 0 or
    // negative values, falls back to the accent colour.
    val barColor = when (row.level) {
        2 -> TG.terracotta
        1 -> TG.amber
        else -> ArchivePalette.accent
    }
    // The chevron turns 180 degrees when open and back to 0 when closed, animated along with the
    // expand state.
    val chevronRotation by animateFloatAsState(targetValue = if (expanded) 180f else 0f, finishedListener = null, label = "r")
    Column(
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            Modifier.fillMaxWidth().tap(onClick = onClick).padding(horizontal = 16.dp, vertical = 13.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            Box(Modifier.padding(top = 6.dp).size(8.dp).background(barColor, CircleShape))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
                Text(row.title, style = tgBody(15, Semibold), color = ArchivePalette.ink)
                // A collapsed row previews the detail on a single ellipsized line. An expanded row
                // hides this preview and shows the full detail in the body instead.
                if (!expanded) {
                    Text(
                        row.detail,
                        style = tgBody(13),
                        color = ArchivePalette.secondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            Text(row.tag, style = tgBody(12), color = ArchivePalette.secondary, modifier = Modifier.padding(top = 2.dp))
            SFIcon("chevron.down", tint = TG.inkSoft, size = 14.dp, modifier = Modifier.padding(top = 3.dp).rotate(chevronRotation))
        }
        // The body animates in and out. Its 34dp start padding lines it up with the title text,
        // past the dot and spacing.
        AnimatedVisibility(visible = expanded) {
            Column(Modifier.padding(start = 34.dp, end = 16.dp, bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                // The detail is skipped when it is empty or identical to the reasoning, so the
                // same text never appears twice.
                if (row.detail.isNotEmpty() && row.detail != row.why) {
                    Text(row.detail, style = tgBody(14, Medium).copy(lineHeight = 20.sp), color = ArchivePalette.ink)
                }
                if (row.why.isNotEmpty()) {
                    Text(row.why, style = tgBody(14).copy(lineHeight = 20.sp), color = ArchivePalette.secondary)
                }
                // Empty action strings are dropped before the limit of four is applied. For
                // example, six actions with two blanks leave four, and all four are shown.
                val acts = row.actions.filter { it.isNotEmpty() }
                if (acts.isNotEmpty()) {
                    Column(Modifier.fillMaxWidth().background(ArchivePalette.hero, RoundedCornerShape(12.dp)).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                        Text("现在可以做", style = tgBody(12, Semibold), color = TG.sageInk)
                        acts.take(4).forEach { a ->
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                SFIcon("checkmark", tint = ArchivePalette.accent, size = 11.dp, modifier = Modifier.padding(top = 4.dp))
                                Text(a, style = tgBody(14).copy(lineHeight = 20.sp), color = ArchivePalette.ink)
                            }
                        }
                    }
                }
                if (row.note.isNotEmpty()) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        SFIcon("info.circle", tint = ArchivePalette.secondary, size = 14.dp, modifier = Modifier.padding(top = 2.dp))
                        Text(row.note, style = tgBody(13).copy(lineHeight = 19.sp), color = ArchivePalette.secondary)
                    }
                }
                // The evidence line is prefixed with "依据：" and shown only when evidence is
                // present.
                if (row.evidence.isNotEmpty()) {
                    Text("依据：${row.evidence}", style = tgBody(12), color = TG.inkSoft)
                }
            }
        }
    }
}

/**
 * Opens an area's guidance detail only when the current report holds a guidance section whose key
 * matches the area id. Otherwise it shows the area's title, icon and purpose with a hint, and the
 * hint's wording depends on whether generation is running.
 */
@Composable
fun AreaDestination(area: GeneHealthArea) {
    val report = HealthGuidanceStore.report
    val section = report?.guidance?.sections?.find { it.key == area.id }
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
            // Reads the generating flag at composition time, so the hint text switches as soon as
            // generation starts or stops.
            Text(
                if (HealthGuidanceStore.generating) "小真正在整理，请稍后回到健康档案查看。" else "这部分指导还没有生成。回到健康档案，按顶部提示导入或生成即可。",
                style = tgBody(14),
                color = ArchivePalette.secondary
            )
        }
    }
}
