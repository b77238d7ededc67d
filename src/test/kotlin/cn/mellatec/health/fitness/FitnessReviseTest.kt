package cn.mellatec.health.fitness

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import cn.mellatec.health.Stub
import cn.mellatec.health.data.Store
import cn.mellatec.health.launchApp
import cn.mellatec.health.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * With the server down, FitnessPlanFlow falls back to FitnessService.fallback (the gentle one after
 * a "是" in the safety check) and says so; once the server is back, "调整" revises that same plan.
 */
@RunWith(RobolectricTestRunner::class)
class FitnessReviseTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun tap(text: String) {
        compose.onAllNodesWithText(text)[0].performClick()
        compose.settle()
    }

    private fun request(text: String) {
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).run { performTextClearance(); performTextInput(text) }
        tap("生成计划")
        compose.waitUntil(20_000) { compose.onAllNodesWithText("为什么这样安排").fetchSemanticsNodes().isNotEmpty() }
        compose.settle()
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun fallbackOfflineThenRevisedInPlace() {
        launchApp(up = false).use {
            compose.settle()
            tap("健康档案"); tap("科学健身"); tap("制定运动计划")
            compose.onAllNodesWithText("是")[0].performClick()
            compose.onAllNodesWithText("否")[1].performClick()
            compose.onAllNodesWithText("否")[2].performClick()
            compose.settle()
            assertTrue(shown("建议先咨询医生，再开始新的运动计划。"))
            tap("继续")
            request("想减重")
            assertTrue(shown("暂时无法连接，先给出一份基础方案。"))
            tap("开始执行")
            val plan = Store.shared.fitnessPlans.single()
            // the gentle fallback: 60 minutes a week, no strength, one easy walk
            assertEquals(listOf(60, 0), listOf(plan.weeklyMinutes, plan.strengthTimes))
            assertEquals(listOf("散步"), plan.sessions.map { it.activity })
            assertTrue(plan.gentle)

            // Back online: revising skips the safety check (already screened) and updates the plan.
            Stub.point(true)
            tap("调整")
            assertTrue(shown("你想怎么练？"))
            request("想减重，每周能练 3 次")
            assertTrue(!shown("暂时无法连接，先给出一份基础方案。") && shown("调整计划"))
            tap("保存计划")
            val revised = Store.shared.fitnessPlans.single()
            assertTrue(revised === plan)
            assertEquals("想减重，每周能练 3 次", revised.requestText)
            // the stand-in's gentle plan: 60 minutes over three walks, and stretching; a weekly
            // target keeps no days
            assertEquals(listOf("散步" to 20, "拉伸" to 10), revised.sessions.map { it.activity to it.minutes })
            assertTrue(revised.weeklyMinutes == 60 && revised.sessions.all { it.weekdays.isEmpty() })
        }
    }
}
