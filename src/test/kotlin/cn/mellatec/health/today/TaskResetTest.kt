package cn.mellatec.health.today

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import cn.mellatec.health.data.MedSchedule
import cn.mellatec.health.data.Store
import cn.mellatec.health.data.TaskItem
import cn.mellatec.health.launchApp
import cn.mellatec.health.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

/** A daily task checked on Today stays checked for the day and is reset by TaskEngine.dailyReset the next day. */
@RunWith(RobolectricTestRunner::class)
class TaskResetTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun checkedDailyTaskStaysTodayAndResetsNextDay() {
        val db = Store.shared
        val daily = TaskItem("晚饭后散步 20 分钟", "每天", recurring = true)
        val once = TaskItem("预约胃镜", "尽快安排", recurring = false)
        db.tasks.addAll(listOf(daily, once))
        launchApp(up = false).use {
            compose.settle()
            compose.tap("晚饭后散步 20 分钟")
            compose.tap("预约胃镜")
            assertTrue(daily.done && once.done)
            assertEquals(MedSchedule.dayKey(), daily.completedOn)
            assertTrue(compose.shows("1/1 完成"))
        }
        // Opened again the same day: still checked.
        launchApp(up = false).use {
            compose.settle()
            assertTrue(daily.done)
            assertTrue(compose.shows("1/1 完成"))
        }
        // The last reset was yesterday, as it is on the next morning: the daily task starts over,
        // the one-time task keeps its check.
        daily.lastResetDay = MedSchedule.dayKey(LocalDate.now().minusDays(1))
        launchApp(up = false).use {
            compose.settle()
            assertFalse(daily.done)
            assertTrue(once.done)
            assertTrue(compose.shows("0/1 完成"))
        }
    }
}
