/*
 * Shows a segmented choice over all FitIntensity entries, bound to the intensity of a shared
 * PlanSession state, with the talk-test text for the current choice shown below it.
 */
package cn.mellatec.health.fitness

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.mellatec.health.data.FitIntensity
import cn.mellatec.health.data.PlanSession
import cn.mellatec.health.ui.ArchivePalette
import cn.mellatec.health.ui.SegmentedPicker
import cn.mellatec.health.ui.tgBody

/** 训练强度 —— 以选择器呈现，并显示对应强度的「聊天测试」说明。 */
@Composable
fun ColumnScope.IntensityPicker(state: MutableState<PlanSession>) {
    // Each option pairs the enum name, which is the stored id, with its label.
    SegmentedPicker(FitIntensity.entries.map { it.name to it.label }, state.value.intensity, onSelect = { id ->
        state.value = state.value.copy(intensity = id)
    })
    Text(FitIntensity.of(state.value.intensity).talkTest, style = tgBody(12), color = ArchivePalette.secondary)
}
