/*
 * Draws the chat message at index i of the list it holds as a MessageBubble, built from that
 * message's role and text.
 */
package cn.mellatec.health.onboarding

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cn.mellatec.health.data.ChatMessage
import cn.mellatec.health.ui.MessageBubble

class InterviewItemContent(private val items: List<ChatMessage>) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        // The index must be in range for items, or the call throws IndexOutOfBoundsException.
        items[i].also {
            MessageBubble(it.role, it.text)
        }
    }
}
