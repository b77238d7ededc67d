package cn.mellatec.health.onboarding

import cn.mellatec.health.data.ChatMessage
import kotlin.jvm.internal.Lambda

class InterviewItemsKey(private val key: (ChatMessage) -> Any, private val items: List<ChatMessage>) : Lambda<Any>(1), Function1<Int, Any> {
    /**
     * Turns a list index into that message's key; index must lie within items.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
