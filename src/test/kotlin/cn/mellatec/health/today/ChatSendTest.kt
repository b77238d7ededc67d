package cn.mellatec.health.today

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import cn.mellatec.health.data.Store
import cn.mellatec.health.launchApp
import cn.mellatec.health.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Typed in the Chat tab and sent: the stand-in's reply streams into the assistant message. */
@RunWith(RobolectricTestRunner::class)
class ChatSendTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun sentQuestionGetsTheStreamedReply() {
        launchApp().use {
            compose.settle()
            compose.ask("最近血压有点高怎么办？")
            compose.waitText("收到，你说的是「最近血压有点高怎么办？」")
            compose.waitUntil(20_000) { Store.shared.chats.last().text.endsWith("随时接着问我。") }
            val (user, assistant) = Store.shared.chats
            assertEquals(listOf("user", "最近血压有点高怎么办？", "assistant"), listOf(user.role, user.text, assistant.role))
            // Built from the message: its topic's advice, after the quote.
            assertTrue(assistant.text.contains("盐每天不超过 5 克"))
            compose.settle()
            assertTrue(compose.shows(assistant.text))
        }
    }
}

/** Opens the Chat tab, types [text] in its bar and taps the send button beside it. */
fun ComposeTestRule.ask(text: String) {
    tap("健康问答")
    type(text)
    tapRightOf(onAllNodes(hasSetTextAction()).onLast().fetchSemanticsNode().boundsInRoot)
}
