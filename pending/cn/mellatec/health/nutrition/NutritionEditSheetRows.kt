package cn.mellatec.health.nutrition

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.mellatec.health.ai.HealthGuidanceStore
import cn.mellatec.health.ai.NutritionService
import cn.mellatec.health.data.NutritionPlan
import cn.mellatec.health.data.Store
import cn.mellatec.health.ui.FormRow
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
    // Set before launching so the row's click action turns null at once and a second tap cannot
    // start another run.
    regenerating.value = true
    val store = Store.shared
    // Built on the caller's thread from the store as it is now: first personal entry or null,
    // medications by order, metrics oldest first.
    val context = NutritionService.context(
        store.personals.firstOrNull(),
        store.meds.sortedWith(MedicationOrderComparator()),
        store.metrics.sortedBy { it.recordedAt },
        HealthGuidanceStore.report,
    )
    // Read before launch so later typing doesn't change the text sent.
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
