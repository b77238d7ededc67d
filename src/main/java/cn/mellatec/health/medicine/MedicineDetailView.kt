/*
 * Renders the detail screen for one medication: a header with photo thumbnail and names, a rules
 * card, a seven-day dose grid for fixed-time schedules, an optional gene hint, and
 * label-information blocks. Local boolean states decide which overlay is open: the actions menu,
 * the schedule sheet, the information editor, the full-screen photo or the delete confirmation.
 * Edits write straight into the shared Medication object. Schedule and archive changes then go
 * through reschedule, which saves the store and refreshes reminders, while information edits only
 * save. Deleting pops the screen first and then removes the medication and its dose logs from the
 * store.
 */
package cn.mellatec.health.medicine

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.mellatec.health.ai.HealthGuidanceStore
import cn.mellatec.health.ai.MedGeneMatcher
import cn.mellatec.health.data.MealTiming
import cn.mellatec.health.data.MedDoseLog
import cn.mellatec.health.data.MedSchedule
import cn.mellatec.health.data.Medication
import cn.mellatec.health.data.Store
import cn.mellatec.health.data.courseText
import cn.mellatec.health.data.doseText
import cn.mellatec.health.data.hasSchedule
import cn.mellatec.health.data.mealTiming
import cn.mellatec.health.data.subtitle
import cn.mellatec.health.data.isActive
import cn.mellatec.health.data.query
import cn.mellatec.health.notify.MedReminder
import cn.mellatec.health.ui.ArchivePalette
import cn.mellatec.health.ui.DialogButton
import cn.mellatec.health.ui.LocalNav
import cn.mellatec.health.ui.MedPalette
import cn.mellatec.health.ui.SFIcon
import cn.mellatec.health.ui.FormSection
import cn.mellatec.health.ui.FormRow
import cn.mellatec.health.ui.FlexWrap
import cn.mellatec.health.ui.ActionSheet
import cn.mellatec.health.ui.FullScreen
import cn.mellatec.health.ui.GlassCircle
import cn.mellatec.health.ui.Screen
import cn.mellatec.health.ui.SheetBar
import cn.mellatec.health.ui.TGSheet
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.archiveCard
import cn.mellatec.health.ui.FormBackground
import cn.mellatec.health.ui.tap
import cn.mellatec.health.ui.tgBody
import cn.mellatec.health.ui.tgTitle
import cn.mellatec.health.ui.Semibold
import cn.mellatec.health.ui.Medium

import java.time.LocalDate
import java.util.Locale

@Composable
fun MedicineDetailView(med: Medication) {
    val nav = LocalNav.current
    Store.shared.version
    // Only this medication's logs, matched by uid, are kept, and they feed the seven-day grid
    // below.
    val medLogs = query { doseLogs.filter { it.medUID == med.uid } }
    // Each remembered flag opens one overlay; they are independent, so more than one could be true
    // at once.
    var editingRules by remember { mutableStateOf(false) }
    var editingInfo by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var showPhoto by remember { mutableStateOf(false) }
    var menu by remember { mutableStateOf(false) }

    Screen(background = ArchivePalette.background, trailing = {
        Box {
            GlassCircle("ellipsis.circle", { menu = true })
            // The items, icons and destructive set are matched by position, so index 2, the delete
            // entry, is the one styled as destructive; reordering one list means reordering all
            // three.
            TGMenu(menu, onDismiss = { menu = false }, items = listOf(
                "编辑药品信息" to { editingInfo = true },
                (if (med.archived) "恢复服用" else "停用（不再提醒）") to {
                    // Flipping archived alone would only change memory, so reschedule follows to
                    // persist it and rebuild reminders.
                    med.archived = !med.archived; reschedule()
                },
                "从药箱删除" to { confirmDelete = true },
            ), icons = listOf("pencil", if (med.archived) "arrow.uturn.backward" else "pause.circle", "trash"),
                destructive = setOf(2))
        }
    }) {
        Column(Modifier.padding(top = 8.dp, bottom = 30.dp), verticalArrangement = Arrangement.spacedBy(22.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                // Tapping is enabled only when photoB64 is non-null, so a medication without a
                // photo never opens the full-screen viewer.
                Box(Modifier.tap(enabled = med.photoB64 != null) { showPhoto = true }) {
                    MedThumb(med, 84.dp)
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    if (med.archived) {
                        Text("已停用", color = ArchivePalette.secondary, style = tgBody(11, Semibold),
                            modifier = Modifier.background(TG.border, CircleShape)
                                .padding(horizontal = 7.dp, vertical = 2.dp))
                    }
                    Text(med.name, color = ArchivePalette.ink, style = tgTitle(24))
                    val sub = med.subtitle
                    if (sub.isNotEmpty()) Text(sub, color = ArchivePalette.secondary, style = tgBody(14))
                    if (med.category.isNotEmpty() || med.manufacturer.isNotEmpty()) {
                        // Empty parts are dropped before joining, so with an empty category and a
                        // non-empty manufacturer only the manufacturer shows, with no stray
                        // separator.
                        Text(listOf(med.category, med.manufacturer).filter { it.isNotEmpty() }.joinToString(" · "),
                            color = TG.inkSoft, style = tgBody(12), maxLines = 1)
                    }
                }
            }

            RulesCard(med, onAdjust = { editingRules = true })

            // The grid needs a count of doses per day, so it is shown only for fixed-time
            // schedules with at least one time; as-needed medications have no expected count.
            if (!med.asNeeded && med.timesRaw.isNotEmpty()) {
                WeekCard(med, medLogs)
            }

            // The hint is nullable and the card appears only when a match is returned.
            MedGeneMatcher.hint(med, HealthGuidanceStore.report)?.let { MedGeneHintCard(it) }

            // 说明书信息（顺序：用来做什么 / 说明书用法 / 注意事项 / 相互作用 / 不良反应 / 保存）
            val fPurpose = med.purpose
            val fUsage = med.usageOnLabel
            val fStorage = med.storage
            val fCautions = med.cautions.toList()
            val fInteractions = med.interactions.toList()
            val fSideEffects = med.sideEffects.toList()
            // Each block is skipped when its field is empty, and the blocks keep the order given
            // in the Chinese comment above.
            if (fPurpose.isNotEmpty()) InfoBlock("用来做什么") { Text(fPurpose, color = ArchivePalette.ink, style = tgBody(15).copy(lineHeight = 22.sp)) }
            if (fUsage.isNotEmpty()) InfoBlock("说明书用法") { Text(fUsage, color = ArchivePalette.ink, style = tgBody(15).copy(lineHeight = 22.sp)) }
            if (fCautions.isNotEmpty()) InfoBlock("注意事项") { Bullets(fCautions, TG.warmOrange) }
            if (fInteractions.isNotEmpty()) InfoBlock("相互作用") { Bullets(fInteractions, ArchivePalette.ink) }
            if (fSideEffects.isNotEmpty()) InfoBlock("可能的不良反应") { Bullets(fSideEffects, TG.inkSoft) }
            if (fStorage.isNotEmpty()) InfoBlock("怎么保存") { Text(fStorage, color = ArchivePalette.ink, style = tgBody(15).copy(lineHeight = 22.sp)) }
            // The disclaimer is shown unconditionally, even when every information block above is
            // empty.
            Text("以上信息由小真根据药盒与公开说明书整理，仅供参考；如与说明书或医嘱不一致，以说明书和医嘱为准。",
                color = ArchivePalette.secondary, style = tgBody(12).copy(lineHeight = 18.sp))
        }
    }

    // ── sheets ──
    if (editingRules) {
        // Both dismissing and pressing Done close the sheet and call reschedule, so schedule edits
        // are saved and reminders refreshed whichever way the sheet is left.
        TGSheet({ editingRules = false; reschedule() }, background = ArchivePalette.background) {
            SheetBar("用药规则", null, doneText = "完成", onDone = { editingRules = false; reschedule() })
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(20.dp)) {
                MedScheduleEditor(med)
            }
        }
    }
    if (editingInfo) {
        // Information edits touch no schedule fields, so closing this editor only saves and does
        // not refresh reminders.
        MedInfoEditor(med, onDone = { editingInfo = false; Store.shared.save() })
    }
    if (showPhoto) {
        FullScreen(onClose = { showPhoto = false }) {
            Box(Modifier.fillMaxSize().background(Color.Black)) {
                // The decode is keyed on photoB64, so it reruns only when the stored photo string
                // changes; if decoding gives null, the black background and close button still
                // show.
                val bmp = remember(med.photoB64) { decodeImage(med.photo) }
                if (bmp != null) Image(bmp, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                Box(Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(20.dp).size(36.dp)
                    .background(Color.White.copy(alpha = 0.2f), CircleShape).tap { showPhoto = false },
                    contentAlignment = Alignment.Center) {
                    SFIcon("xmark", Color.White, 17.dp)
                }
            }
        }
    }
    if (confirmDelete) {
        ActionSheet("从药箱删除「${med.name}」？", "提醒和服药记录会一起删除。只是暂时不吃，可以选择「停用」。",
            listOf(DialogButton("删除", DialogButton.Role.destructive) {
                // The screen is popped before the medication is removed, so this view is not left
                // showing a medication that no longer exists in the store.
                nav.pop()
                val s = Store.shared
                // Logs are removed by uid before the medication itself, so no dose log is left
                // pointing at a deleted uid.
                s.doseLogs.removeAll { it.medUID == med.uid }
                s.meds.remove(med)
                s.save(); MedReminder.refresh()
            }, DialogButton("取消", DialogButton.Role.cancel)),
            onDismiss = { confirmDelete = false })
    }
}

/**
 * Saving comes before the reminder refresh so that the refresh follows the saved state.
 */
private fun reschedule() { Store.shared.save(); MedReminder.refresh() }

// ── 用药规则卡 ──

@Composable
private fun RulesCard(med: Medication, onAdjust: () -> Unit) {
    // The value is discarded; the line matters only through the read of the store's version.
    Store.shared.version
    // The whole card is the tap target for opening the schedule editor, and the "调整" label is only
    // text.
    Column(Modifier.fillMaxWidth().archiveCard(20.dp).tap { onAdjust() }.padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(verticalAlignment = Alignment.Top) {
            Text("用药规则", style = tgBody(13, Semibold), color = ArchivePalette.secondary,
                modifier = Modifier.weight(1f))
            Text("调整", style = tgBody(14, Medium), color = ArchivePalette.accent)
        }
        // Three cases: no schedule yet, as-needed, or fixed times. Only the fixed-time case lists
        // times, course and reminder state.
        if (!med.hasSchedule) {
            Text("还没有设置。设好后小真会按时提醒你。", color = ArchivePalette.ink, style = tgBody(15))
        } else if (med.asNeeded) {
            // With meal timing none the suffix is empty; otherwise " · " and the timing label are
            // appended after the dose.
            RuleLine("hand.raised", "需要时服用", "每次 ${med.doseText}${
                if (med.mealTiming == MealTiming.none) "" else " · ${med.mealTiming.label}"}")
        } else {
            FlexWrap(spacing = 8.dp) {
                // Each raw time string is shown exactly as stored, one chip per entry, wrapping
                // across lines.
                med.timesRaw.forEach { h ->
                    Text(h, color = ArchivePalette.ink, style = tgTitle(17, Semibold),
                        modifier = Modifier.background(TG.cream, RoundedCornerShape(10.dp))
                            .padding(horizontal = 12.dp, vertical = 8.dp))
                }
            }
            RuleLine("pills", "每次 ${med.doseText}",
                if (med.mealTiming == MealTiming.none) "进餐不限" else med.mealTiming.label)
            // The reminder state is shown only in the fixed-time case, from the remind flag.
            RuleLine("calendar", med.courseText, if (med.remind) "按时提醒已开启" else "未开启提醒")
        }
        // The note line is outside the branches, so it appears in all three cases, with an empty
        // subtitle.
        if (med.note.isNotEmpty()) RuleLine("note.text", med.note, "")
    }
}

@Composable
private fun RuleLine(icon: String, title: String, sub: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.width(20.dp), contentAlignment = Alignment.Center) {
            SFIcon(icon, MedPalette.tone, 16.dp)
        }
        Text(title, color = ArchivePalette.ink, style = tgBody(15))
        // An empty subtitle draws nothing, which is how the note line shows only its title.
        if (sub.isNotEmpty()) Text(sub, color = ArchivePalette.secondary, style = tgBody(14))
    }
}

// ── 近 7 天打卡点 ──

@Composable
private fun WeekCard(med: Medication, logs: List<MedDoseLog>) {
    val today = LocalDate.now()
    // The offsets 6 down to 0 give today minus six days through today, so the columns run left to
    // right from oldest to today.
    val days = (6 downTo 0).map { today.minusDays(it.toLong()) }
    Column(Modifier.fillMaxWidth().archiveCard(20.dp).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("最近 7 天", style = tgBody(13, Semibold), color = ArchivePalette.secondary)
        Row(verticalAlignment = Alignment.Top) {
            days.forEach { d ->
                val key = MedSchedule.dayKey(d)
                // Days when the medication is not active need zero doses, which later selects the
                // grey dot.
                val need = if (med.isActive(d)) med.timesRaw.size else 0
                // Every log with a matching day key counts, whichever scheduled time it belongs
                // to.
                val have = logs.count { it.day == key }
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Box(contentAlignment = Alignment.Center, modifier = Modifier.size(26.dp).then(
                        when {
                            need == 0 -> Modifier.background(TG.divider, CircleShape)
                            have >= need -> Modifier.background(ArchivePalette.accent, CircleShape)
                            have > 0 -> Modifier.background(ArchivePalette.accent.copy(alpha = 0.35f), CircleShape)
                            else -> Modifier.border(1.5.dp, if (d == today) MedPalette.tone else TG.border, CircleShape)
                        }
                    )) {
                        if (need > 0 && have >= need) SFIcon("checkmark", Color.White, 13.dp)
                    }
                    // Today is labeled "今"; other days use the narrow weekday name in the Chinese
                    // locale.
                    Text(if (d == today) "今" else d.dayOfWeek.getDisplayName(java.time.format.TextStyle.NARROW, Locale.CHINA),
                        color = ArchivePalette.secondary, style = tgBody(11))
                }
            }
        }
    }
}

@Composable
private fun InfoBlock(title: String, content: @Composable () -> Unit) {
    // The title sits above the caller's content inside the same card style used by the rules and
    // week cards.
    Column(Modifier.fillMaxWidth().archiveCard(20.dp).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, style = tgBody(13, Semibold), color = ArchivePalette.secondary)
        content()
    }
}

@Composable
private fun Bullets(list: List<String>, color: Color) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Items keep their given order, all drawn in the caller's color with a 21sp line height.
        list.forEach { Bullet(it, color, tgBody(15).copy(lineHeight = 21.sp)) }
    }
}

// ── 编辑药品信息 ──

@Composable
private fun MedInfoEditor(med: Medication, onDone: () -> Unit) {
    // Dismissing the sheet also calls onDone, so swiping it away saves just like pressing Done.
    TGSheet(onDismiss = onDone, background = FormBackground) {
        // 执行修改并标记 Store 已变更
        fun set(block: () -> Unit) {
            // The change is applied first and the store is touched afterwards, so the touch
            // follows the new value.
            block()
            Store.shared.touch()
        }
        // 三组表单的字段，改动都经 set 直接写回药品
        @Composable fun basicInfoSection(m: Medication) {
            // Each keystroke writes directly into the medication through set; there is no draft
            // copy, so closing the sheet never reverts an edit.
            InfoField("名称", m.name, "药品名称（必填）") { set { m.name = it } }
            InfoField("通用名", m.genericName, "如 阿托伐他汀钙片") { set { m.genericName = it } }
            InfoField("商品名", m.brand, "选填") { set { m.brand = it } }
            InfoField("规格", m.strength, "如 10mg") { set { m.strength = it } }
            FormRow {
                Text("剂型", color = ArchivePalette.ink, style = tgBody(15), modifier = Modifier.width(76.dp))
                MedFormField(m.form, { set { m.form = it } }, Color.Transparent, Modifier.weight(1f))
            }
            InfoField("生产厂家", m.manufacturer, "选填") { set { m.manufacturer = it } }
            // This is the section's last row, so its divider is turned off.
            InfoField("类别", m.category, "如 降压药、营养补充剂", showDivider = false) { set { m.category = it } }
        }
        @Composable fun purposeSection(m: Medication) {
            InfoText(m.purpose, "这个药用来治疗或预防什么") { set { m.purpose = it } }
        }
        @Composable fun usageSection(m: Medication) {
            InfoText(m.usageOnLabel, "说明书上的用法用量") { set { m.usageOnLabel = it } }
        }
        // As in RulesCard, the read value is unused.
        Store.shared.version
        SheetBar("编辑药品信息", null, doneText = "完成", onDone = onDone)
        // The weighted column takes the space below the bar and scrolls when the three sections
        // are taller than the sheet.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(top = 12.dp)) {
            FormSection("基本信息") { basicInfoSection(med) }
            FormSection("用来做什么") { purposeSection(med) }
            FormSection("说明书用法") { usageSection(med) }
        }
    }
}

/** 单行字段：左侧标签，右侧输入。 */
@Composable
private fun InfoField(label: String, value: String, placeholder: String, showDivider: Boolean = true, onChange: (String) -> Unit) {
    // The fixed 76dp label width keeps the input fields aligned from row to row.
    FormRow(showDivider = showDivider) {
        Text(label, color = ArchivePalette.ink, style = tgBody(15), modifier = Modifier.width(76.dp))
        MedTextField(value, onChange, placeholder, Modifier.weight(1f), tgBody(15))
    }
}

/** 多行段落字段。 */
@Composable
private fun InfoText(value: String, placeholder: String, onChange: (String) -> Unit) {
    // The 96dp minimum height and absent divider give this multi-line text its own block, unlike
    // the single-line rows.
    FormRow(showDivider = false, minHeight = 96.dp) {
        MedTextField(value, onChange, placeholder, Modifier.weight(1f), tgBody(15).copy(lineHeight = 22.sp), false, 8)
    }
}
