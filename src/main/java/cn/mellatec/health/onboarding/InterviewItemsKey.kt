/*
 * Maps a list index to the key that key derives from that message.
 */
package cn.mellatec.health.onboarding

import cn.mellatec.health.data.ChatMessage

class InterviewItemsKey(private val key: (ChatMessage) -> Any, private val items: List<ChatMessage>) : Function1<Int, Any> {
    override fun invoke(i: Int): Any = key(items[i])
}
