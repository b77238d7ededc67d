/*
 * Renders the content of a health-record bottom sheet as a composable, built as a class that
 * receives all of its state and services from the caller. Each recomposition picks one body from
 * the shared states. A non-null parsed result shows the result view. Otherwise a true saving flag
 * shows a spinner. Otherwise the sheet shows quick-kind chips with either an open panel or a
 * free-text field. Callbacks write back into the same states: they reset everything for a new
 * record, remove skipped workouts, or prefill the chat tab. The mic/send bar hands these states to
 * submitText, and panels save through a chip action.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package cn.mellatec.health.today

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import cn.mellatec.health.AppState
import cn.mellatec.health.ai.HealthLogService
import cn.mellatec.health.ai.LogParseResult
import cn.mellatec.health.ai.SpeechInput
import cn.mellatec.health.data.HealthLog
import cn.mellatec.health.data.LogKind
import cn.mellatec.health.data.MedDoseLog
import cn.mellatec.health.data.Medication
import cn.mellatec.health.data.NutritionPlan
import cn.mellatec.health.data.Store
import cn.mellatec.health.data.Workout
import cn.mellatec.health.ui.ArchivePalette
import cn.mellatec.health.ui.MicSendButton
import cn.mellatec.health.ui.SFIcon
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.ZhenAvatar
import cn.mellatec.health.ui.Medium
import cn.mellatec.health.ui.tap
import cn.mellatec.health.ui.tgBody
import cn.mellatec.health.ui.tgTitle
import kotlinx.coroutines.CoroutineScope
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Holds no state of its own. Every field is a caller-owned state, service or callback, so the
 * caller decides how long results, drafts and selections survive. Two instances built from the
 * same states render the same sheet.
 */
class RecordSheetContent(
    private val onDismiss: () -> Unit,
    private val resultState: MutableState<LogParseResult?>,
    private val meds: List<Medication>,
    private val nutrition: NutritionPlan?,
    private val todayLogs: List<MedDoseLog>,
    private val createdDosesState: MutableState<List<MedDoseLog>>,
    private val createdWorkoutsState: MutableState<List<Workout>>,
    private val skippedState: MutableState<List<Pair<HealthLog, Workout>>>,
    private val db: Store,
    private val panelState: MutableState<LogKind?>,
    private val textState: MutableState<String>,
    private val savingState: MutableState<Boolean>,
    private val focus: FocusManager,
    private val scope: CoroutineScope,
    private val sheetState: SheetState,
    private val speech: SpeechInput,
    private val focusRequester: FocusRequester,
) {

    /**
     * The branch order is fixed: a result takes precedence over saving, and saving over input. The
     * action bar appears only in input mode with no panel open.
     */
    @Composable
    operator fun invoke(
        column: ColumnScope
    ) {
        // Padding for both the navigation bar and the IME keeps the sheet's content and send
        // button above the on-screen keyboard while typing.
        val root = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .imePadding()
        // A record card fills the body and scrolls inside itself, so the body stops scrolling
        // while one is open. Mood and medication have no card and keep the inline panel; so does
        // diet while a nutrition plan is active, since that panel offers the plan's foods.
        val card = resultState.value == null && !savingState.value &&
            panelState.value.let { it != null && it != LogKind.mood && it != LogKind.med && !(it == LogKind.diet && nutrition != null) }
        Column(modifier = root) {
            // Header
            Row(
                modifier = Modifier.padding(horizontal = 20.dp).padding(top = 6.dp, bottom = 14.dp),
                verticalAlignment = Alignment.Top
            ) {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // The title switches to the "recorded" wording as soon as resultState holds a
                    // result, and stays that way until the reset callback clears it.
                    val title = if (resultState.value != null) "已记下" else "记一下"
                    Text(title, color = ArchivePalette.ink, style = tgTitle(22))
                    // Computed on each recomposition rather than on a timer, so the shown time
                    // only advances when something else recomposes. The pattern gives an unpadded
                    // month and day, the full weekday name in the Chinese locale and a 24-hour
                    // time.
                    val now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("M月d日 EEEE · HH:mm", Locale.CHINA))
                    Text(now, color = ArchivePalette.secondary, style = tgBody(13))
                }
                // Close button
                Box(
                    modifier = Modifier
                        .size(30.dp)
                        .background(TG.border.copy(alpha = 0.6f), CircleShape)
                        .tap { onDismiss() },
                    contentAlignment = Alignment.Center
                ) {
                    SFIcon("xmark", ArchivePalette.secondary, 13.dp)
                }
            }

            // Body
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .then(if (card) Modifier else Modifier.verticalScroll(rememberScrollState()))
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Read once into a local so it smart-casts to non-null. The chat lambda below also
                // uses this captured result, not whatever resultState holds later.
                val result = resultState.value
                if (result != null) {
                    // The undo action gets the database and the same states that record what this
                    // save created, so it can work on exactly the doses, workouts and skipped
                    // pairs shown here. Row removal in the skipped list is routed to removeSkipped
                    // by index.
                    ResultView(
                        result,
                        createdDosesState.value,
                        createdWorkoutsState.value,
                        skippedState.value,
                        meds,
                        nutrition,
                        { idx -> removeSkipped(idx) },
                        RecordSheetUndoAction(db, resultState, createdDosesState, createdWorkoutsState, skippedState, panelState),
                        {
                            // Builds one clause per entry from its non-empty title and value,
                            // joined by a full-width semicolon. For example, entries ("血压",
                            // "135/88") and ("头疼", "") give "血压 135/88；头疼".
                            val summary = result.entries.joinToString("；") {
                                listOf(it.title, it.valueText).filter { t -> t.isNotEmpty() }.joinToString(" ")
                            }
                            // Only the first entry's rawText is quoted. An empty list or an entry
                            // without raw text yields "".
                            val raw = result.entries.firstOrNull()?.rawText ?: ""
                            // The raw wording is appended only when it adds something. If the
                            // user's words already equal the summary, no duplicate note is added.
                            val rawNote = if (raw.isNotEmpty() && raw != summary) "（原话：$raw）" else ""
                            // The prefill is set before the sheet is dismissed and the tab
                            // switches, so it is already in place when the chat tab appears.
                            AppState.chatPrefill = "我刚记录了今天的情况：$summary$rawNote。想听听你的建议。"
                            onDismiss()
                            AppState.tab = AppState.Tab.chat
                        },
                        onDismiss,
                        {
                            // Clears every piece of shared state back to the empty input mode.
                            // resultState must become null for the body to leave ResultView. The
                            // created and skipped lists are emptied so the next save starts clean.
                            resultState.value = null
                            textState.value = ""
                            panelState.value = null
                            createdDosesState.value = emptyList()
                            createdWorkoutsState.value = emptyList()
                            skippedState.value = emptyList()
                        }
                    )
                } else if (savingState.value) {
                    // Shown only while savingState is true and no result exists yet. It replaces
                    // the chips and input, so nothing can be edited mid-save.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 4.dp)
                            .background(Color.White, RoundedCornerShape(18.dp))
                            .padding(16.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        ZhenAvatar(34.dp)
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), color = TG.inkMed, strokeWidth = 2.dp)
                        Text("小真正在整理…", color = ArchivePalette.secondary, style = tgBody(15))
                    }
                } else {
                    // quick buttons
                    Row(
                        modifier = Modifier
                            .horizontalScroll(rememberScrollState())
                            .padding(vertical = 2.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // One chip per quick kind. A selected chip is filled with its kind color
                        // and white content, while an unselected chip uses an 11% tint of that
                        // color with colored content.
                        LogKind.quick.forEach { k ->
                            val selected = panelState.value == k
                            Row(
                                modifier = Modifier
                                    .background(if (selected) k.color else k.color.copy(alpha = 0.11f), CircleShape)
                                    .tap {
                                        // Tapping the open chip closes its panel, and tapping any
                                        // other chip switches to that kind. Focus is cleared so
                                        // the text field lets go of the keyboard when a panel
                                        // takes over.
                                        panelState.value = if (selected) null else k
                                        focus.clearFocus()
                                    }
                                    .padding(horizontal = 13.dp, vertical = 9.dp),
                                horizontalArrangement = Arrangement.spacedBy(5.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                SFIcon(k.icon, if (selected) Color.White else k.color, 13.dp)
                                Text(k.label, color = if (selected) Color.White else k.color, style = tgBody(14, Medium))
                            }
                        }
                    }

                    val panel = panelState.value
                    if (panel != null) {
                        // An open panel replaces the free-text input. Its submit path goes
                        // straight to saveChip instead of through savingState.
                        val save = RecordSheetSaveChipAction(db, scope, createdDosesState, createdWorkoutsState, skippedState, resultState, sheetState)
                        // The card form gets only the kind's name and a callback that closes the
                        // panel. The inline form gets the medications, today's dose logs and the
                        // nutrition plan, which mood, medication and plan-backed diet panels need.
                        if (card) PanelView(panel.name, { panelState.value = null }, save)
                        else PanelView(panel, meds, todayLogs, nutrition, save)
                    } else {
                        // text input
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The minimum height keeps the box a stable writing area even when
                            // empty. The field itself is capped at six lines.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 110.dp)
                                    .background(Color.White, RoundedCornerShape(18.dp))
                                    .border(1.dp, ArchivePalette.border, RoundedCornerShape(18.dp))
                                    .padding(14.dp)
                            ) {
                                // The placeholder is drawn first in the Box, so it sits under the
                                // transparent field. It disappears on the first typed character.
                                if (textState.value.isEmpty()) {
                                    Text("比如：昨晚两点才睡，早上头有点疼，血压 135/88", color = TG.inkFaint, style = tgBody(16))
                                }
                                // focusRequester is supplied by the caller, which lets code
                                // outside this class move the cursor into the field.
                                BasicTextField(
                                    value = textState.value,
                                    onValueChange = { textState.value = it },
                                    textStyle = tgBody(16).copy(color = TG.ink),
                                    maxLines = 6,
                                    cursorBrush = SolidColor(TG.sage),
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .focusRequester(focusRequester)
                                )
                            }
                            // While recording, the helper hint turns into a prompt to press the
                            // button again to stop.
                            if (speech.recording) {
                                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                                    SFIcon("waveform", TG.terracotta, 12.dp)
                                    Text("正在听…说完再按一下", color = TG.terracotta, style = tgBody(12))
                                }
                            } else {
                                Text("一句话可以记好几件事，小真会帮你分好类。", color = ArchivePalette.secondary, style = tgBody(12))
                            }
                        }
                    }
                }
            }

            // Action bar
            if (resultState.value == null && !savingState.value) {
                // With a panel open there is no send button, because panels save through their own
                // action and the free-text field is hidden.
                if (panelState.value == null) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 20.dp, vertical = 10.dp)
                            .navigationBarsPadding(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top
                    ) {
                        MicSendButton(
                            textState.value,
                            { textState.value = it },
                            savingState.value,
                            speech
                        ) {
                            // The source tag depends only on the speech transcript. Typed text
                            // leaves the transcript empty and is sent as "text"; anything dictated
                            // makes it "voice".
                            submitText(speech, focus, scope, textState, savingState, db,
                                createdDosesState, createdWorkoutsState, skippedState,
                                resultState, sheetState,
                                if (speech.transcript.isEmpty()) "text" else "voice")
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns a skipped log back into a workout: it builds the workout from the pair's HealthLog,
     * appends it to the created list, calls db.save(), and then drops the pair from the skipped
     * list.
     */
    private fun removeSkipped(idx: Int) {
        // idx must be within the skipped list's bounds, or the list lookup throws before anything
        // changes.
        val pair = skippedState.value[idx]
        val w = HealthLogService.workout(pair.first)
        createdWorkoutsState.value = createdWorkoutsState.value + w
        db.save()
        // Filtering by position, not by value, removes exactly the tapped row even if an equal
        // pair appears elsewhere in the list.
        skippedState.value = skippedState.value.filterIndexed { i, _ -> i != idx }
    }
}
