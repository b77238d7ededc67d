/*
 * Marks parsing as busy with a hint, waits for PlanRefresh.regenerate, then clears parsing.
 */
package cn.mellatec.health.profile

import androidx.compose.runtime.MutableState

import cn.mellatec.health.ai.PlanRefresh

// 按新报告重新生成计划，并把结果写回界面状态
internal suspend fun regeneratePlan(summary: String,
               parsing: MutableState<Boolean>,
               parseHint: MutableState<String>,
               errorMsg: MutableState<String>) {
    parsing.value = true
    parseHint.value = "正在按新报告重新生成计划…"
    PlanRefresh.regenerate()
    parsing.value = false
    // The success message goes into errorMsg, with summary joined directly in front.
    errorMsg.value = "${summary}计划已按新报告重新生成。"
}
