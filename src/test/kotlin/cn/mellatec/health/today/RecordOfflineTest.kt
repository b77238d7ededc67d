/*
 * With the server unreachable, the test types a blood-pressure reading mentioning chest tightness
 * and sends it. It checks the locally parsed log and the slow-network notice, then the red-flag
 * warning. Finally it undoes the record and checks that the store is empty and the input prompt is
 * back.
 */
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

/** With the server unreachable, a typed record goes through HealthLogRules.localParse; undo takes it back. */
@RunWith(RobolectricTestRunner::class)
class RecordOfflineTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun serverDownParsesLocallyAndUndoes() {
        val db = Store.shared
        launchApp(up = false).use {
            compose.settle()
            compose.tap("记一下今天的状态…")
            compose.type("血压150/95，有点胸闷")
            compose.sendSheet()
            compose.waitText("已记下")
            assertTrue(compose.shows("网络有点慢，小真稍后再帮你细看"))
            val bp = db.healthLogs.single()
            // 150/95 is flagged high, and valueText holds the formatted reading with the high
            // label.
            assertEquals(listOf("bp", "high", "150/95 mmHg · 偏高"), listOf(bp.kind, bp.flag, bp.valueText))
            // 胸闷 is an emergency word for the local red-flag rule.
            assertTrue(compose.shows("请留意"))

            // Undo removes the record from the store at once, not just from the screen.
            compose.tap("撤销")
            assertTrue(db.healthLogs.isEmpty())
            assertTrue(compose.shows("记一下"))
        }
    }
}
