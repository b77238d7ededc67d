/*
 * Draws the two rows of a nutrition-plan edit sheet: a multiline request field and a row that
 * regenerates the plan when tapped. A tap sets the shared regenerating flag and builds a context
 * string from Store.shared. That context uses the first personal record, medications sorted by
 * order, metrics sorted by import time, and the guidance report. Generation then runs on the given
 * scope. The flag is cleared however the run ends, which makes the row tappable again; on success
 * the plan is saved and the sheet closes.
 */
package cn.mellatec.health.nutrition

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.mellatec.health.ai.HealthGuidanceStore
import cn.mellatec.health.ai.NutritionService
import cn.mellatec.health.data.NutritionPlan
import cn.mellatec.health.data.Store
import cn.mellatec.health.ui.ArchivePalette
import cn.mellatec.health.ui.FormRow
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.TGTextField
import cn.mellatec.health.ui.tgBody
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.NutritionEditSheetRows(
    request: MutableState<String>,
    regenerating: MutableState<Boolean>,
    scope: CoroutineScope,
    plan: NutritionPlan,
    onClose: () -> Unit,
) {
    FormRow {
        RequestField(request = request)
    }
    // No click action while a regeneration is already running.
    FormRow(
        false,
        if (regenerating.value) null else {
            {
                regenerate(
                    scope = scope,
                    regenerating = regenerating,
                    request = request,
                    plan = plan,
                    onClose = onClose,
                )
            }
        },
    ) {
        RegenerateLabel(regenerating = regenerating)
    }
}

private fun regenerate(
    scope: CoroutineScope,
    regenerating: MutableState<Boolean>,
    request: MutableState<String>,
    plan: NutritionPlan,
    onClose: () -> Unit,
) {
    // Set before the launch so the row drops its click handler at once, which blocks a second run
    // from starting at the same time.
    regenerating.value = true
    val store = Store.shared
    // Built before the coroutine starts, so the context reflects the store as it was at tap time.
    val context = NutritionService.context(
        store.personals.firstOrNull(),
        store.meds.sortedWith(MedicationOrderComparator()),
        store.metrics.sortedBy { it.importedAt },
        HealthGuidanceStore.report,
    )
    // Read now, so text typed after the tap does not change the request used by this run.
    val message = request.value
    scope.launch {
        generatePlan(
            context = context,
            request = message,
            plan = plan,
            store = store,
            onClose = onClose,
            regenerating = regenerating,
        )
    }
}

@Composable
private fun RequestField(request: MutableState<String>) {
    // Each keystroke writes back into the shared request state that regenerate later reads.
    TGTextField(
        value = request.value,
        onValueChange = { request.value = it },
        placeholder = "如：用本地食材、减少碳水",
        multiline = true,
    )
}

// Greyed while a run is going, when the row takes no taps.
@Composable
private fun RegenerateLabel(regenerating: MutableState<Boolean>) {
    Text(
        if (regenerating.value) "正在重新生成…" else "用新要求重新生成 AI 饮食清单",
        color = if (regenerating.value) TG.inkFaint else ArchivePalette.accent,
        style = tgBody(16),
    )
}

// 先生成，再整体替换——避免失败前把原清单删空。Only the lists and request text are replaced, so
// the plan object and its active flag are kept.
private suspend fun generatePlan(
    context: String,
    request: String,
    plan: NutritionPlan,
    store: Store,
    onClose: () -> Unit,
    regenerating: MutableState<Boolean>,
) {
    try {
        val fresh = NutritionService.generate(context, request)
        plan.eatMore = fresh.eatMore
        plan.eatLess = fresh.eatLess
        plan.requestText = fresh.requestText
        store.save()
        // Runs only after generate and save both succeed; if either throws, the sheet stays open.
        onClose()
    } catch (e: Exception) { } finally { regenerating.value = false }
}
