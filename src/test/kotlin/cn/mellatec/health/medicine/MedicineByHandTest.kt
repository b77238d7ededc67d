/*
 * Adds a medication by hand from the cabinet's "+" menu with two doses a day. It checks the
 * cabinet line, the two reminders keyed tg.med.r.<time> at 08:00 and 20:00, and that the Today
 * tab's medicine link opens the same cabinet. Taps use tapShown because hidden tab stacks stay
 * composed and carry the same texts off screen.
 */
package cn.mellatec.health.medicine

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextInput
import cn.mellatec.health.launchApp
import cn.mellatec.health.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalTime

@RunWith(RobolectricTestRunner::class)
class MedicineByHandTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun addedByHandWithTwoTimesSchedulesTwoRemindersAndShowsInTheCabinetOfBothTabs() {
        // Granted before launch, as a user who has allowed notifications.
        grantNotifications()
        launchApp()
        compose.settle()
        compose.tapShown("健康档案")
        compose.tapShown("个人药箱")
        assertTrue(compose.shown("药箱还是空的。点右上角「+」拍下药盒，小真帮你识别药品、按时提醒。") >= 0)

        compose.tapTopRight()
        compose.tapShown("手动添加")
        compose.onAllNodesWithText("药品名称（必填）")[0].performTextInput("阿托伐他汀钙片")
        // Choosing two a day gives the times 08:00 and 20:00 without entering any.
        compose.tapShown("2 次")
        compose.tapShown("加入药箱")

        assertTrue(compose.shown("阿托伐他汀钙片") >= 0)
        assertTrue(compose.shown("每天 2 次 · 08:00、20:00 · 每次 1 片") >= 0)
        // Only the time of day is compared, since the date of the next firing depends on when the
        // test runs.
        val reminders = alarmsById().filterKeys { it.startsWith("tg.med.r.") }
        assertEquals(mapOf("tg.med.r.08:00" to LocalTime.of(8, 0), "tg.med.r.20:00" to LocalTime.of(20, 0)),
            reminders.mapValues { it.value.toLocalTime() })

        // The Today tab's medicine link opens the same cabinet.
        compose.tapShown("健康计划")
        // Two doses are due today and none is logged yet.
        compose.tapShown("0/2 已服")
        assertTrue(compose.shown("正在服用") >= 0)
        assertTrue(compose.shown("每天 2 次 · 08:00、20:00 · 每次 1 片") >= 0)
    }
}
