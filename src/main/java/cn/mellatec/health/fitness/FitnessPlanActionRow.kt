/*
 * Lays out a row with a microphone/send control and a primary button, and both of them run the
 * same plan-generation call with the full set of plan state holders. The request text is shared
 * between them: the mic control reads and writes it, and the button is enabled only while it is
 * not blank.
 */
package cn.mellatec.health.fitness

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.mellatec.health.ai.SpeechInput
import cn.mellatec.health.data.FitnessPlan
import cn.mellatec.health.data.PlanSession
import cn.mellatec.health.ui.MedPrimaryButton
import cn.mellatec.health.ui.MicSendButton
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.FitnessPlanActionRow(
    speech: SpeechInput,
    requestState: MutableState<String>,
    scope: CoroutineScope,
    stageState: MutableState<PlanStage>,
    gentle: Boolean,
    offlineState: MutableState<Boolean>,
    draftState: MutableState<FitnessPlan?>,
    sessions: SnapshotStateList<PlanSession>,
    modeState: MutableState<String>,
    titleState: MutableState<String>,
    weeklyMinutesState: MutableIntState,
    strengthTimesState: MutableIntState,
) {
    // This local wrapper gives both controls identical arguments to generateFitnessPlan, so a
    // signature change needs editing in just this one call.
    fun generate() = generateFitnessPlan(
        speech, scope, requestState, stageState, gentle, offlineState, draftState, sessions,
        modeState, titleState, weeklyMinutesState, strengthTimesState,
    )

    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // The text callback writes straight into requestState, so the enabled state of the button
        // beside it is recomputed on the next recomposition.
        MicSendButton(requestState.value, { requestState.value = it }, false, speech, { generate() })
        // weight(1f) lets this button fill whatever row width the mic control leaves, and text
        // that is only whitespace, such as "  ", keeps it disabled.
        MedPrimaryButton(
            "生成计划",
            modifier = Modifier.weight(1f),
            enabled = requestState.value.isNotBlank(),
            sf = "sparkles",
            onClick = { generate() },
        )
    }
}
