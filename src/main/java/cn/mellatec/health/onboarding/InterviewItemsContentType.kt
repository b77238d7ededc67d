/*
 * Maps a list index to whatever contentType returns for the message at that index.
 */
package cn.mellatec.health.onboarding

import cn.mellatec.health.data.ChatMessage

class InterviewItemsContentType(private val contentType: (ChatMessage) -> Any?, private val items: List<ChatMessage>) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
