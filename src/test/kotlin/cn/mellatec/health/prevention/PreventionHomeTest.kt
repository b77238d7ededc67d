/*
 * Drives disease-prevention planning from stored data. It seeds a high LDL result from a report
 * seven months old and a 142/90 blood-pressure log, then generates a plan from a request. It
 * checks the plan's single risk, its sources and metrics, the three screenings and the on-screen
 * text derived from them. It then marks a screening booked and done, and edits the screening list.
 * Every assertion reads the same stored plan object, so the screen must change it in place.
 */
package cn.mellatec.health.prevention

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import cn.mellatec.health.data.HealthLog
import cn.mellatec.health.data.MetricItem
import cn.mellatec.health.data.PreventionSchedule
import cn.mellatec.health.data.Store
import cn.mellatec.health.launchApp
import cn.mellatec.health.nutrition.shows
import cn.mellatec.health.nutrition.tapText
import cn.mellatec.health.nutrition.type
import cn.mellatec.health.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class PreventionHomeTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun generateAPlanAndManageItsScreenings() {
        // The report date is later shown as the last time for the screening it covers.
        val reported = LocalDate.now().minusMonths(7).toString()
        Store.shared.metrics.add(MetricItem(name = "低密度脂蛋白胆固醇", value = "3.8", unit = "mmol/L", statusRaw = "high", reportDate = reported))
        Store.shared.healthLogs.add(HealthLog("bp", "血压", "142/90", 142.0, 90.0, "mmHg"))
        Store.shared.save()
        launchApp()
        compose.settle()
        compose.tapText("健康档案")
        compose.tapText("疾病预防")
        compose.type("担心高血压")
        compose.tapText("生成我的预防计划")
        compose.waitUntil(20_000) { compose.shows("筛查安排") }

        // the stand-in's plan for the raised LDL and blood pressure, stored with its risks and screenings
        val plan = Store.shared.preventionPlans.single()
        assertTrue(plan.active)
        val risk = plan.risks.single()
        assertEquals("心脑血管疾病", risk.name)
        assertEquals(listOf("lifestyle", "checkup"), risk.sources.map { it.kind })
        assertEquals(listOf("血压", "低密度脂蛋白胆固醇"), risk.metrics.map { it.name })
        assertEquals(listOf("血脂四项", "颈动脉超声", "年度体检"), plan.screenings.map { it.name })
        // read on screen: targets with their latest values, a warning, the schedule, module links
        assertTrue(compose.shows("142/90"))
        assertTrue(compose.shows("3.8mmol/L"))
        assertTrue(compose.shows("目标 <135/85"))
        assertTrue(compose.shows("胸痛胸闷", substring = true))
        assertTrue(compose.shows("上次 $reported（体检报告）", substring = true))
        // A screening with no last date is shown as one to arrange.
        assertTrue(compose.shows("没有记录，建议安排"))
        assertTrue(compose.shows("相关模块"))

        // 颈动脉超声 booked, then done: its booked mark goes, then the next date is two years on
        compose.tapText("标记已预约", fromEnd = 2)
        assertTrue(plan.screenings[1].booked)
        assertEquals(2, compose.onAllNodesWithText("标记已预约").fetchSemanticsNodes().size)
        // Completing clears the booked mark and sets lastDate to today. This screening's next date
        // is 24 months later, formatted by PreventionSchedule.ym.
        compose.tapText("标记已完成", fromEnd = 2)
        assertFalse(plan.screenings[1].booked)
        assertEquals(LocalDate.now().toString(), plan.screenings[1].lastDate)
        assertTrue(compose.shows("下次 " + PreventionSchedule.ym(LocalDate.now().plusMonths(24)), substring = true))

        // the list edited: one added by name shows in the schedule, the first removed
        compose.tapText("编辑")
        compose.type("甲状腺彩超")
        compose.tapText("添加")
        // This clicks the first clickable node that sits beside a "每 6 个月" label. The list
        // asserted below shows that this removes 血脂四项.
        compose.onAllNodes(hasClickAction() and hasAnySibling(hasText("每 6 个月")))[0].performClick()
        compose.settle()
        compose.tapText("完成")
        assertEquals(listOf("颈动脉超声", "年度体检", "甲状腺彩超"), plan.screenings.map { it.name })
        assertTrue(compose.shows("甲状腺彩超"))
        assertFalse(compose.shows("血脂四项"))
    }
}
