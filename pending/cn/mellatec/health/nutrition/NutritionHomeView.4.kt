package cn.mellatec.health.nutrition

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.mellatec.health.ai.HealthGuidanceStore
import cn.mellatec.health.ai.NutritionService
import cn.mellatec.health.ai.SpeechInput
import cn.mellatec.health.data.FoodItem
import cn.mellatec.health.data.NutritionPlan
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

private fun emptyStateGenerate(
    input: SpeechInput,
    scope: CoroutineScope,
    generating: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    request: MutableState<String>
) {
    // Recording is stopped before generating, so speech input doesn't keep running while the plan
    // is built.
    if (input.recording) input.stop()
    generating.value = true
    failed.value = false
    val store = Store.shared
    // The context is built before launching, from the first personal record and from meds and
    // metrics sorted by order, so it reflects the store as it is at the moment of the tap.
    val context = NutritionService.context(
        store.personals.firstOrNull(),
        store.meds.sortedBy { it.order },
        store.metrics.sortedBy { it.order },
        HealthGuidanceStore.report
    )
    scope.launch {
        try {
            val plan = NutritionService.generate(context, request.value)
            // 多份并存：先取消其余清单的激活状态，再加入新生成的
            store.nutritionPlans.forEach { it.active = false }
            store.nutritionPlans.add(plan)
            store.save()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it ends the coroutine instead of showing up as a failed
            // generation.
            throw e
        } catch (e: Exception) {
            failed.value = true
        }
        generating.value = false
    }
}


/** 编辑饮食清单：管理多吃/少吃（增/删），并可重新生成。 */
@Composable
private fun NutritionEditSheet(plan: NutritionPlan, onClose: () -> Unit) {
    // These are working copies: edits reach the plan only when 完成 is tapped, and cancelling
    // discards them.
    val more = remember { mutableStateListOf<FoodItem>().apply { addAll(plan.eatMore) } }
    val less = remember { mutableStateListOf<FoodItem>().apply { addAll(plan.eatLess) } }
    var newMore by remember { mutableStateOf("") }
    var newLess by remember { mutableStateOf("") }
    var request by remember { mutableStateOf(plan.requestText) }
    var regenerating by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    TGSheet(onClose, background = FormBackground) {
        SheetBar("编辑饮食清单", onCancel = onClose, doneText = "完成", onDone = {
            plan.eatMore = more.toList()
            plan.eatLess = less.toList()
            Store.shared.save()
            onClose()
        })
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
                // The button is disabled while a request is running, so repeated taps can't start
                // parallel generations.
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
                            try {
                                // 先生成，再整体替换——避免失败前把原清单删空
                                val fresh = NutritionService.generate(cx, request)
                                // Only the lists and request text are replaced, so the same plan
                                // object and its active flag are kept. Unsaved edits made in this
                                // sheet are dropped.
                                plan.eatMore = fresh.eatMore
                                plan.eatLess = fresh.eatLess
                                plan.requestText = fresh.requestText
                                Store.shared.save()
                                onClose()
                            } catch (e: Exception) { } finally { regenerating = false }
                        }
                    }
                )
            }
        }
    }
}
