/*
 * Builds the plan sheet's contents inside the caller's column. At the top is a fixed 56dp bar with
 * a cancel action on the left and a centred heading. Below it is a body that crossfades between
 * stages over 300 ms. Every state holder passed in goes unchanged to PlanStageContent, so when
 * that code writes stage.value, the transition here runs.
 */
package cn.mellatec.health.fitness

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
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
import cn.mellatec.health.ui.ArchivePalette
import cn.mellatec.health.ui.BarText
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.Semibold
import cn.mellatec.health.ui.tgBody
import kotlinx.coroutines.CoroutineScope

/** 底部 sheet：顶栏（取消 + 标题）与按阶段淡入淡出切换的主体。 */
internal object FitnessPlanSheet {
    @Composable
    operator fun invoke(columnScope: ColumnScope, existing: FitnessPlan?, stage: MutableState<PlanStage>, onDismiss: () -> Unit, answers: SnapshotStateList<Boolean?>, speech: SpeechInput, gentle: Boolean, request: MutableState<String>, draft: MutableState<FitnessPlan?>, offline: MutableState<Boolean>, sessions: SnapshotStateList<PlanSession>, mode: MutableState<String>, title: MutableState<String>, weeklyMinutes: MutableIntState, strengthTimes: MutableIntState, scope: CoroutineScope, editing: MutableState<PlanSession?>) {
        // The heading is blank at every stage except PlanStage.review. There, a null existing plan
        // means a new plan is being created, and a non-null one means an edit, which picks the
        // title.
        val heading = if (stage.value == PlanStage.review) { if (existing == null) "你的运动计划" else "调整计划" } else ""
        Box(modifier = Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 16.dp)) {
            Box(modifier = Modifier.align(Alignment.CenterStart)) { BarText(text = "取消", color = ArchivePalette.secondary, onClick = onDismiss) }
            Text(text = heading, style = tgBody(17, Semibold), color = TG.ink, modifier = Modifier.align(Alignment.Center))
        }
        // weight(1f) is only available in ColumnScope, so the modifier is built inside
        // with(columnScope) to give the body all the height left below the 56dp bar. The lambda
        // passes target rather than stage.value, so the outgoing stage keeps drawing its own
        // content while it fades out.
        AnimatedContent(targetState = stage.value, modifier = with(columnScope) { Modifier.weight(1f) }, transitionSpec = { fadeIn(tween(300)) togetherWith fadeOut(tween(300)) }, label = "stage") { target -> PlanStageContent(target, answers, stage, existing, speech, gentle, request, draft, offline, sessions, mode, title, weeklyMinutes, strengthTimes, scope, editing, onDismiss) }
    }
}
