package cn.mellatec.health.today

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import cn.mellatec.health.data.Store
import cn.mellatec.health.launchApp
import cn.mellatec.health.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The structured panels: a diet card with its written note, and a repeated workout counted again on request. */
@RunWith(RobolectricTestRunner::class)
class RecordPanelTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun panelsStoreTheirLogsAndASkippedWorkoutIsCountedOnRequest() {
        val db = Store.shared
        launchApp(up = false).use {
            compose.settle()
            compose.tap("记一下今天的状态…")
            compose.tap("饮食")
            compose.tap("午餐")
            compose.tap("米饭")
            compose.type("燕麦，番茄炒蛋")
            compose.tap("保存")
            compose.waitText("已记下")
            val diet = db.healthLogs.single()
            assertEquals(listOf("diet", "午餐", "chip"), listOf(diet.kind, diet.title, diet.source))
            assertEquals(listOf("米饭", "燕麦", "番茄炒蛋"), diet.items)

            // The same workout twice: the second is held back until the user says it was another one.
            repeat(2) {
                compose.tap("再记一条")
                compose.tap("运动")
                compose.tap("保存")
                compose.waitText("已记下")
            }
            assertEquals(1, db.workouts.size)
            assertTrue(compose.shows("没有重复计入"))
            compose.tap("这是另一次，也计入")
            assertEquals(listOf("跑步", "跑步"), db.workouts.map { it.activity })
            assertTrue(compose.shows("已计入本周运动：跑步 30 分钟"))
        }
    }
}
