/*
 * Chooses the composable for one stage of the add-medication flow and passes the shared state
 * holders down to it. From the photo stage, the continue action calls startRecognize with the
 * scope, stage, photos, draft, flags and job holder. The recognizing stage shows the first photo.
 * The review stage edits the draft and hands onSaved and onDismiss to save.
 */
package cn.mellatec.health.medicine

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import cn.mellatec.health.data.Medication

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** 三阶段内容分发 */
@Composable
internal fun AnimatedContentScope.AddStageContent(
    target: AddStage,
    photos: SnapshotStateList<ByteArray>,
    draft: Medication,
    nameMissing: Boolean,
    scope: CoroutineScope,
    stage: MutableState<AddStage>,
    prefilled: MutableState<Boolean>,
    errorText: MutableState<String?>,
    job: MutableState<Job?>,
    onSaved: (Medication) -> Unit,
    onDismiss: () -> Unit,
) {
    // Branch on target, the AnimatedContent target, not stage.value. This way the outgoing screen keeps
    // showing its own stage during the transition.
    when (target) {
        AddStage.photos -> PhotoStage(photos) {
            startRecognize(scope, stage, photos, draft, prefilled, errorText, job)
        }

        // firstOrNull yields null when no photo has been taken.
        AddStage.recognizing -> RecognizingView(photos.firstOrNull())
        AddStage.review -> ReviewStage(
            draft, errorText.value,
            prefilled.value, { prefilled.value = it },
            nameMissing,
        ) { save(draft, onSaved, onDismiss) }
    }
}
