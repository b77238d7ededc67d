/*
 * Launches with the server unreachable and sends one chat message. The test waits for the fallback
 * reply, then checks that the message is still on screen and that the chat store holds exactly the
 * user's message followed by the fallback.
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

/** With the server unreachable, the chat answers with its fallback and keeps the user's message. */
@RunWith(RobolectricTestRunner::class)
class ChatOfflineTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun unreachableServerGivesTheFallbackAndKeepsTheMessage() {
        // use closes the launched app when the block ends, including when an assertion fails.
        launchApp(up = false).use {
            compose.settle()
            compose.ask("今天有点头晕")
            compose.waitText("网络有点问题")
            compose.settle()
            assertTrue(compose.shows("今天有点头晕"))
            // Comparing the whole list also proves that no extra or duplicate messages were
            // stored.
            assertEquals(listOf("user" to "今天有点头晕", "assistant" to "小真刚刚走神了——网络有点问题，你说的我都记着，稍后再聊？"),
                Store.shared.chats.map { it.role to it.text })
        }
    }
}
