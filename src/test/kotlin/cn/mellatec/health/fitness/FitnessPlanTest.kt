package cn.mellatec.health.fitness

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import cn.mellatec.health.data.FitnessSchedule
import cn.mellatec.health.data.Store
import cn.mellatec.health.launchApp
import cn.mellatec.health.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * From the start: the Archive tab's fitness area → FitnessPlanFlow → fitness-plan on the stand-in →
 * review → save, which schedules the weekly reminders; then the Today tab's fitness section, where
 * today's session is checked off and the fitness screen opens again with the week's progress.
 */
@RunWith(RobolectricTestRunner::class)
class FitnessPlanTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun tap(text: String) {
        compose.onAllNodesWithText(text)[0].performClick()
        compose.settle()
    }

    private fun fitAlarmIds(): Set<String> {
        val am = ApplicationProvider.getApplicationContext<Application>().getSystemService(AlarmManager::class.java)
        return shadowOf(am).scheduledAlarms
            .mapNotNull { shadowOf(it.operation).savedIntent.getStringExtra("id") }
            .filter { it.startsWith("tg.fit.") }.toSet()
    }

    @Test
    fun planSavedWithSessionsRemindersAndCheckOff() {
        // a user who has allowed notifications
        shadowOf(ApplicationProvider.getApplicationContext<Application>())
            .grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        launchApp().use {
            compose.settle()
            tap("健康档案"); tap("科学健身"); tap("制定运动计划")
            repeat(3) { i -> compose.onAllNodesWithText("否")[i].performClick() }
            tap("继续")
            compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("每天晚上 7 点快走")
            tap("生成计划")
            compose.waitUntil(20_000) { compose.onAllNodesWithText("开始执行").fetchSemanticsNodes().isNotEmpty() }
            compose.settle()
            tap("开始执行")

            // Saved as the stand-in planned it: a fixed schedule, every day at 19:00.
            val plan = Store.shared.fitnessPlans.single()
            assertEquals("daily", plan.mode)
            assertEquals("每天晚上 7 点快走", plan.requestText)
            assertEquals(listOf("快走" to (1..7).toList(), "力量训练" to listOf(2, 4)),
                plan.sessions.map { it.activity to it.weekdays })
            assertTrue(plan.sessions.all { it.time == "19:00" && it.remind })
            // One weekly reminder per session weekday.
            assertEquals(plan.sessions.flatMap { s -> s.weekdays.map { "tg.fit.${s.id}.$it" } }.toSet(), fitAlarmIds())

            // The Today tab's fitness section lists today's sessions; a tap checks one off.
            tap("健康计划")
            val walk = plan.sessions[0]
            tap("快走 ${walk.minutes} 分钟")
            assertEquals(walk.id, Store.shared.workouts.single().planSessionID)
            // Its header opens the fitness screen, where the week's progress counts the session.
            tap("本周 ${walk.minutes}/${FitnessSchedule.progress(plan, emptyList()).minutesTarget} 分钟")
            compose.onAllNodesWithText("${walk.minutes}")[0].assertExists()

            // Revised into a weekly target, the plan keeps no days and no reminders; "每周三次" is
            // times a week and "每次40分钟" the walk's length, so the week comes to 120 minutes.
            tap("调整")
            compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
                .run { performTextClearance(); performTextInput("想减重，每周三次快走，每次40分钟") }
            tap("生成计划")
            compose.waitUntil(20_000) { compose.onAllNodesWithText("保存计划").fetchSemanticsNodes().isNotEmpty() }
            compose.settle()
            tap("每周目标"); tap("保存计划")
            assertTrue(plan.mode == "weekly" && plan.sessions.all { it.weekdays.isEmpty() && !it.remind })
            assertEquals(emptySet<String>(), fitAlarmIds())
            assertEquals(120, plan.weeklyMinutes)
            assertEquals("快走" to 40, plan.sessions[0].let { it.activity to it.minutes })
        }
    }
}
