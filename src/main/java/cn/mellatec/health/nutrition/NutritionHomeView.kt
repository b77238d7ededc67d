/*
 * Draws the nutrition screen for the newest active plan: a score card, "多吃" and "少吃" food lists,
 * nutrient and guide sections, and a bottom bar that opens meal recording by tap or by voice.
 * Three remembered states on the screen decide which sheet is open, and each sheet clears its own
 * state when it closes. The edit sheet works on copies of the plan's food lists and writes them
 * back to the plan, then saves the store, only on 完成. A regeneration there replaces the lists only
 * after the service call succeeds. emptyStateGenerate makes the same service call to create a new
 * plan, deactivating earlier plans before adding it.
 */
package cn.mellatec.health.nutrition

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cn.mellatec.health.data.DietScore
import cn.mellatec.health.data.LogKind
import cn.mellatec.health.data.NutrientItem
import cn.mellatec.health.data.query
import cn.mellatec.health.medicine.MedicineAddFlow
import cn.mellatec.health.today.RecordLaunch
import cn.mellatec.health.today.RecordSheet
import cn.mellatec.health.ui.ArchivePalette
import cn.mellatec.health.ui.BarText
import cn.mellatec.health.ui.MedPrimaryButton
import cn.mellatec.health.ui.Screen
import cn.mellatec.health.ui.SFIcon
import cn.mellatec.health.ui.tap
import cn.mellatec.health.ui.tgBody
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import cn.mellatec.health.data.FoodItem
import cn.mellatec.health.ui.RowDivider
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.archiveCard
import cn.mellatec.health.ui.Semibold
import cn.mellatec.health.ui.tgTitle
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.rotate
import cn.mellatec.health.ai.HealthGuidanceStore
import cn.mellatec.health.data.NutritionPlan
import cn.mellatec.health.ui.GeneHealthArea
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.rememberCoroutineScope
import cn.mellatec.health.ai.NutritionService
import cn.mellatec.health.ai.SpeechInput
import cn.mellatec.health.data.Store
import cn.mellatec.health.ui.SheetBar
import cn.mellatec.health.ui.TGSheet
import cn.mellatec.health.ui.FormSection
import cn.mellatec.health.ui.TGButton
import cn.mellatec.health.ui.TGTextField
import cn.mellatec.health.ui.FormBackground
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import cn.mellatec.health.ui.FormRow
import androidx.compose.foundation.layout.RowScope
import cn.mellatec.health.medicine.MedTextField

// Nutrition guidance screen for the newest active plan, with the edit,
// meal-record and supplement sheets it can open.
@Composable
fun NutritionHomeView() {
    // Among active plans, the one with the largest createdAt wins, and on a tie maxByOrNull keeps
    // the first. With no active plan this is null, which hides the edit button and bottom bar and
    // shows EmptyState.
    val plan = query { nutritionPlans.filter { it.active }.maxByOrNull { it.createdAt } }
    val logs = query { healthLogs.sortedWith(HealthLogCreatedAtDescendingComparator()) }
    val meds = query { this.meds.sortedBy { it.createdAt } }
    val doseLogs = query { this.doseLogs.toList() }
    // The day summary is computed even when plan is null. Its moreEaten and lessEaten lists mark
    // foods in the two sections, and ScoreCard and NutrientSection receive the whole summary.
    val day = DietScore.day(plan, logs, meds, doseLogs)
    // Only read while a plan exists, because the edit sheet below is gated on plan as well as this
    // flag.
    val showEdit = remember { mutableStateOf(false) }
    val recordState = remember { mutableStateOf<RecordLaunch?>(null) }
    // A non-null item opens the supplement flow at the bottom of this function.
    val supplementItem = remember { mutableStateOf<NutrientItem?>(null) }
    Screen(
        "营养指导",
        dateBadge = true,
        background = ArchivePalette.background,
        trailing = plan?.let {
            {
                // Present only when a plan exists, since trailing is null otherwise.
                BarText("编辑", color = ArchivePalette.accent) {
                    showEdit.value = true
                }
            }
        },
        bottomBar = plan?.let {
            {
                // The bar exists only with a plan. Its row holds a weighted meal button and a
                // fixed 54dp mic square on the right.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(ArchivePalette.background.copy(alpha = 0.96f))
                        .padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Opens the record sheet for a diet entry without voice.
                    MedPrimaryButton("记一餐", Modifier.weight(1f), sf = "fork.knife") {
                        recordState.value = RecordLaunch(LogKind.diet)
                    }
                    // The mic launch differs from the meal button only by voice = true.
                    Box(
                        modifier = Modifier
                            .size(54.dp)
                            .background(Color.White, RoundedCornerShape(16.dp))
                            .border(1.dp, ArchivePalette.border, RoundedCornerShape(16.dp))
                            .tap { recordState.value = RecordLaunch(LogKind.diet, voice = true) },
                        contentAlignment = Alignment.Center
                    ) {
                        // The mic icon only marks the square; the tap on the surrounding Box opens
                        // the sheet.
                        SFIcon("mic.fill", tint = ArchivePalette.accent, size = 22.dp)
                    }
                }
            }
        }
    ) {
        // Sections are stacked with 22dp gaps, and with no plan this column holds only EmptyState.
        Column(
            modifier = Modifier.padding(top = 8.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp)
        ) {
            // The let block ends with Text, so it yields Unit rather than null. The elvis branch
            // therefore runs only when plan itself is null.
            plan?.let {
                // The score card gets the same logs, meds and dose logs that fed the day summary.
                ScoreCard(it, day, logs, meds, doseLogs)
                // The false here and limit = true on the next line fill the same parameter,
                // choosing the plain and the limit variants.
                FoodSection("多吃", it.eatMore, day.moreEaten, false)
                FoodSection("少吃", it.eatLess, day.lessEaten, limit = true)
                // The callback parameter is the tapped nutrient, shadowing the plan's it. Storing
                // it opens the supplement flow.
                NutrientSection(it, day, meds) { supplementItem.value = it }
                GuideSection(it)
                Text(
                    "饮食建议用于日常健康管理，不替代医生或营养师的诊疗意见。",
                    style = tgBody(12),
                    color = ArchivePalette.secondary
                )
            } ?: EmptyState()
        }
    }
    // current is the non-null plan, so the edit sheet never sees a missing plan.
    plan?.let { current ->
        if (showEdit.value) {
            NutritionEditSheet(plan = current, onClose = { showEdit.value = false })
        }
    }
    // A non-null launch keeps the record sheet open; dismiss clears it. The meal button and the
    // mic share it, and the mic differs only by voice.
    recordState.value?.let { launch ->
        RecordSheet(launch = launch, onDismiss = { recordState.value = null })
    }
    // The supplement flow starts with an empty list, the nutrient's name and the label 营养补充剂. Its
    // close callback clears the state, which removes the flow.
    supplementItem.value?.let { item ->
        MedicineAddFlow(emptyList(), item.name, "营养补充剂") {
            supplementItem.value = null
        }
    }
}

// A titled card of food rows. Foods found in [marked] get a status icon; [limit] switches the
// section to the "control the amount" variant with avoid/control tags.
@Composable
private fun FoodSection(title: String, foods: List<FoodItem>, marked: List<FoodItem>, limit: Boolean) {
    // The header row aligns to the bottom so the smaller subtitle sits on the title's baseline
    // area.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(title, color = ArchivePalette.ink, style = tgTitle(18))
            // The subtitle follows the variant: a moderation note for limit lists, and the +15
            // score hint for foods to eat more.
            Text(
                if (limit) "控制量就好，不必完全不吃" else "每吃到一种，饮食评分 +15",
                modifier = Modifier.padding(bottom = 2.dp),
                color = ArchivePalette.secondary,
                style = tgBody(12)
            )
        }
        // All food rows share one card, and an empty foods list leaves the card with no rows.
        Column(modifier = Modifier.fillMaxWidth().archiveCard(20.dp)) {
            foods.forEachIndexed { index, item ->
                if (index > 0) RowDivider(58.dp)
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 11.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // A fixed 34dp width keeps the emoji column aligned whatever the emoji's
                    // width.
                    Text(
                        item.emoji,
                        modifier = Modifier.width(34.dp),
                        fontSize = 24.sp,
                        textAlign = TextAlign.Center
                    )
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(3.dp)
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            Text(item.name, color = ArchivePalette.ink, style = tgBody(15, Semibold))
                            // Tags appear only in the limit variant. avoid = true gets a
                            // terracotta fill with white text, and otherwise a divider-coloured
                            // 控制量 pill.
                            if (limit) {
                                Text(
                                    if (item.avoid) "尽量避开" else "控制量",
                                    modifier = Modifier
                                        .background(
                                            if (item.avoid) TG.terracotta else TG.divider,
                                            CircleShape
                                        )
                                        .padding(horizontal = 6.dp, vertical = 2.dp),
                                    color = if (item.avoid) Color.White else ArchivePalette.secondary,
                                    style = tgBody(11, Semibold)
                                )
                            }
                            // Matching is by id, so a marked entry counts when its id equals this
                            // food's id even if it is a different object. The limit variant shows
                            // an amber exclamation, the other a check.
                            if (marked.any { it.id == item.id }) {
                                SFIcon(
                                    if (limit) "exclamationmark.circle.fill" else "checkmark.circle.fill",
                                    if (limit) TG.amber else tone,
                                    14.dp
                                )
                            }
                        }
                        // An empty reason adds no line, so the row stays a single line high.
                        if (item.reason.isNotEmpty()) {
                            Text(
                                item.reason,
                                color = ArchivePalette.secondary,
                                style = tgBody(13).copy(lineHeight = 18.sp)
                            )
                        }
                    }
                }
            }
        }
    }
}

// Collapsible card with the plan's eating guide and, when a gene report is loaded, its nutrition hints.
@Composable
private fun GuideSection(plan: NutritionPlan) {
    // The expanded flag is remembered per composition, so the card starts collapsed each time it
    // enters the screen.
    var expanded by remember { mutableStateOf(false) }
    // The chevron animates between 0° and 180° as the card opens and closes.
    val rotation by animateFloatAsState(if (expanded) 180f else 0f, label = "rot")
    // Nutrition section of the gene guidance, if a report is available
    val section = HealthGuidanceStore.report
        ?.guidance
        ?.sections
        ?.firstOrNull { it.key == GeneHealthArea.nutrition.id }
    // clipToBounds keeps the animated body from drawing outside the card while it expands or
    // collapses.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .archiveCard(20.dp)
            .clipToBounds()
    ) {
        // Tapping the whole header row toggles the body.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .tap { expanded = !expanded }
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .background(tone.copy(alpha = 0.11f), RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center
            ) {
                SFIcon("book.closed.fill", tone, 18.dp)
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text("营养指导建议", style = tgBody(15, Semibold), color = ArchivePalette.ink)
                Text("为什么这样吃、怎么搭配、注意什么", style = tgBody(12), color = ArchivePalette.secondary)
            }
            SFIcon("chevron.down", TG.inkSoft, 14.dp, Modifier.rotate(rotation))
        }
        AnimatedVisibility(visible = expanded) {
            Column(
                modifier = Modifier.padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Each guide string becomes its own paragraph, in list order.
                plan.guide.forEach { line ->
                    Text(line, style = tgBody(14).copy(lineHeight = 22.sp), color = ArchivePalette.ink)
                }
                // The gene hint block needs a loaded report, a section whose key matches the
                // nutrition area, and at least one item. Otherwise only the plan's own guide
                // shows.
                if (section != null && section.items.isNotEmpty()) {
                    Text(
                        "基因营养提示",
                        style = tgBody(13, Semibold),
                        color = tone,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                    section.items.forEach { item ->
                        Column(verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
                            Text(item.title, style = tgBody(14, Semibold), color = ArchivePalette.ink)
                            Text(item.why, style = tgBody(13).copy(lineHeight = 19.sp), color = ArchivePalette.secondary)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Creates a new nutrition plan from the user's request. It sets generating on and failed off,
 * gathers context from the shared store and the gene report, and asks NutritionService in the
 * caller's scope. On success the new plan becomes the only active one and the store is saved. Any
 * other error sets failed, and generating is cleared after either outcome.
 */
internal fun emptyStateGenerate(
    input: SpeechInput,
    scope: CoroutineScope,
    generating: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    request: MutableState<String>
) {
    // Any running speech input is stopped first, before the flags change and the request is used.
    if (input.recording) input.stop()
    generating.value = true
    failed.value = false
    val store = Store.shared
    // The context is built right away, before the coroutine starts, from the first personal
    // record, meds and metrics sorted by order, and the report, which may be null.
    val context = NutritionService.context(
        store.personals.firstOrNull(),
        store.meds.sortedBy { it.order },
        store.metrics.sortedBy { it.order },
        HealthGuidanceStore.report
    )
    scope.launch {
        try {
            // request.value is read inside the coroutine, so it is the text at the moment the
            // coroutine runs.
            val plan = NutritionService.generate(context, request.value)
            // 多份并存：先取消其余清单的激活状态，再加入新生成的
            store.nutritionPlans.forEach { it.active = false }
            // The new plan is added after the reset, so it keeps its own active value, while
            // NutritionHomeView picks the newest active plan.
            store.nutritionPlans.add(plan)
            store.save()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Other errors only set failed; no plan is added and the store is left unsaved.
            failed.value = true
        }
        generating.value = false
    }
}


/** 编辑饮食清单：管理多吃/少吃（增/删），并可重新生成。 */
@Composable
private fun NutritionEditSheet(plan: NutritionPlan, onClose: () -> Unit) {
    // The two lists are working copies. Removing or adding rows changes only them until 完成 copies
    // them back onto the plan.
    val more = remember { mutableStateListOf<FoodItem>().apply { addAll(plan.eatMore) } }
    val less = remember { mutableStateListOf<FoodItem>().apply { addAll(plan.eatLess) } }
    var newMore by remember { mutableStateOf("") }
    var newLess by remember { mutableStateOf("") }
    // The request field starts from the text the plan was generated with.
    var request by remember { mutableStateOf(plan.requestText) }
    var regenerating by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    TGSheet(onClose, background = FormBackground) {
        // 完成 copies both working lists onto the plan and saves the store. Cancel only closes, so
        // edits made in the sheet are dropped.
        SheetBar("编辑饮食清单", onCancel = onClose, doneText = "完成", onDone = {
            plan.eatMore = more.toList()
            plan.eatLess = less.toList()
            Store.shared.save()
            onClose()
        })
        // weight(1f) lets the form take the space under the bar and scroll within it.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(top = 12.dp)) {
            FoodEditSection("多吃", more, newMore, { newMore = it }, "添加想多吃的食物")
            FoodEditSection("少吃", less, newLess, { newLess = it }, "添加想少吃的食物")

            FormSection("重新生成", "点 − 可删除；重新生成会替换整份清单。") {
                TGTextField(
                    value = request,
                    onValueChange = { request = it },
                    placeholder = "如：用本地食材、减少碳水",
                    multiline = true,
                    modifier = Modifier.padding(horizontal = 11.dp, vertical = 8.dp)
                )
                // Disabled while regenerating, so a second tap cannot start another call.
                TGButton(
                    "用新要求重新生成 AI 饮食清单",
                    enabled = !regenerating,
                    onTap = {
                        regenerating = true
                        val s = Store.shared
                        val cx = NutritionService.context(
                            s.personals.firstOrNull(),
                            s.meds.sortedBy { it.order },
                            s.metrics.sortedBy { it.order },
                            HealthGuidanceStore.report
                        )
                        scope.launch {
                            // Working lists and unsaved row edits are not merged; a successful
                            // regeneration overwrites the plan's lists and closes the sheet.
                            try {
                                // 先生成，再整体替换——避免失败前把原清单删空
                                val fresh = NutritionService.generate(cx, request)
                                // The same plan object is updated in place, so its identity,
                                // active flag and createdAt stay as they were.
                                plan.eatMore = fresh.eatMore
                                plan.eatLess = fresh.eatLess
                                plan.requestText = fresh.requestText
                                Store.shared.save()
                                // On success the sheet closes. On failure it stays open, and
                                // finally re-enables the button either way.
                                onClose()
                            } catch (e: Exception) { } finally { regenerating = false }
                        }
                    }
                )
            }
        }
    }
}

// One row per current food item, followed by an input row for a new entry.
@Composable
private fun FoodEditSection(
    title: String,
    items: MutableList<FoodItem>,
    nameText: String,
    onChangeNameText: (String) -> Unit,
    note: String,
) {
    // Rows come in list order, with the input row always last, even when the list is empty.
    FormSection(title) {
        // The loop walks a copy, so removals from a row's tap never change the list being
        // iterated. Reading the state list here also recomposes the section when items change.
        val snapshot = items.toList()
        snapshot.forEach { item ->
            FormRow { FoodItemEditRow(item, items) }
        }
        FormRow { FoodInputRow(nameText, onChangeNameText, note, items) }
    }
}

// A food in the edit sheet: tapping − removes it from the working list.
@Composable
private fun RowScope.FoodItemEditRow(item: FoodItem, items: MutableList<FoodItem>) {
    // Removing touches only the working list. remove takes out the first element equal to item.
    SFIcon("minus.circle.fill", TG.terracotta, 20.dp, Modifier.tap { items.remove(item) })
    // The emoji and name follow the minus icon, and the name takes the remaining width.
    Text(item.emoji, modifier = Modifier.padding(start = 12.dp), fontSize = 20.sp)
    Text(item.name, modifier = Modifier.weight(1f).padding(start = 8.dp), color = ArchivePalette.ink, style = tgBody(17))
}

// The input row: 添加 appends the typed name as a new food and clears the field.
@Composable
private fun RowScope.FoodInputRow(
    nameText: String,
    onChangeNameText: (String) -> Unit,
    note: String,
    items: MutableList<FoodItem>,
) {
    // The field's text is owned by the caller through nameText and onChangeNameText.
    MedTextField(nameText, onChangeNameText, note, Modifier.weight(1f), tgBody(17))
    // A blank or whitespace-only name does not count as addable. canAdd also greys the label.
    val canAdd = nameText.isNotBlank()
    Text(
        "添加",
        modifier = Modifier.tap(canAdd) {
            // The new food gets only the trimmed name. There is no duplicate check, so a repeated
            // name adds a second entry.
            items.add(FoodItem(name = nameText.trim()))
            // Clearing through the callback resets the caller's text, ready for the next entry.
            onChangeNameText("")
        },
        color = if (canAdd) ArchivePalette.accent else TG.inkFaint,
        style = tgBody(17),
    )
}
