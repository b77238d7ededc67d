/*
 * Seeds 23 chat messages and sends one more question, so that its reply brings the unsummarized
 * messages to 25. It then waits for the summary cut-off to reach order 12 and checks that the
 * summary text counts 13 folded messages and names the sleep topic. Last, it checks that 12
 * messages stay after the cut-off.
 */
package cn.mellatec.health.today

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import cn.mellatec.health.data.ChatMessage
import cn.mellatec.health.data.Store
import cn.mellatec.health.launchApp
import cn.mellatec.health.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** After a turn that brings the unsummarized turns to 25, ChatService.maybeSummarize folds the older 13 (chat-summary) and keeps 12. */
@RunWith(RobolectricTestRunner::class)
class ChatSummaryTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun twentyFiveTurnsFoldThirteenAndKeepTwelve() {
        val db = Store.shared
        // Even indices are user messages and odd ones are assistant messages, with order equal to
        // the index (0..22). Only message 0 is about insomnia, which gives the summary its topic.
        repeat(23) { i ->
            db.chats.add(ChatMessage(if (i % 2 == 0) "user" else "assistant", if (i == 0) "我晚上总失眠" else "第 $i 句", order = i))
        }
        launchApp().use {
            compose.settle()
            compose.ask("血压怎么控制？")
            // With 23 seeded messages, plus the new question and its reply, there are 25 messages,
            // at orders 0..24. Folding orders 0..12 (13 messages) sets the cut-off to 12 and
            // leaves orders 13..24, which is 12 messages.
            compose.waitUntil(20_000) { db.healthProfiles.firstOrNull()?.chatSummaryUpToOrder == 12 }
            val profile = db.healthProfiles.single()
            // The summary is passed as the failure message, so a mismatch shows the actual text.
            assertTrue(profile.chatSummary, profile.chatSummary.startsWith("又聊了 13 条，话题：睡眠"))
            assertEquals(12, db.chats.count { it.order > profile.chatSummaryUpToOrder })
        }
    }
}
