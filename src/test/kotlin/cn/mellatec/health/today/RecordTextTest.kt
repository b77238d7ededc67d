package cn.mellatec.health.today

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTouchInput
import cn.mellatec.health.AppState
import cn.mellatec.health.data.Store
import cn.mellatec.health.launchApp
import cn.mellatec.health.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Recording by text through the sheet against the stand-in: log-parse, the result view, 想深入聊聊, delete. */
@RunWith(RobolectricTestRunner::class)
class RecordTextTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun textIsParsedStoredWarnedChattedAndDeleted() {
        val db = Store.shared
        launchApp().use {
            compose.settle()
            compose.tap("记一下今天的状态…")
            compose.type("血压150/95")
            compose.sendSheet()
            compose.waitText("已记下")
            val bp = db.healthLogs.single()
            assertEquals(listOf("bp", "high", "text"), listOf(bp.kind, bp.flag, bp.source))
            assertEquals(150.0 to 95.0, bp.v1 to bp.v2)
            assertTrue(compose.shows("150/95 mmHg · 偏高"))
            assertTrue(!compose.shows("请留意"))

            // A red-flag text: the stand-in's warning heads the result.
            compose.tap("再记一条")
            compose.type("突然胸口痛，血压185/115")
            compose.sendSheet()
            compose.waitText("请留意")
            assertTrue(compose.shows("你提到的症状可能需要尽快就医"))
            assertTrue(db.healthLogs.any { it.kind == "bp" && it.flag == "alert" })

            // 想深入聊聊: the chat tab sends what was recorded and streams the reply.
            compose.tap("想深入聊聊")
            assertEquals(AppState.Tab.chat, AppState.tab)
            compose.waitText("收到，你说的是「我刚记录了今天的情况")
            assertTrue(db.chats.first().text.startsWith("我刚记录了今天的情况：血压 185/115 mmHg · 偏高"))

            // Back on Today, a long-press deletes one record after the confirming sheet.
            compose.tap("健康计划")
            compose.onAllNodesWithText("150/95 mmHg · 偏高").onLast().performTouchInput { longClick() }
            compose.settle()
            compose.tap("删除这条记录")
            assertTrue(db.healthLogs.none { it.v1 == 150.0 })
            assertTrue(db.healthLogs.any { it.v1 == 185.0 })
        }
    }
}
