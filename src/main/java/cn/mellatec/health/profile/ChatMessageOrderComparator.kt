/*
 * Sorts chat messages by their order field, ascending, via compareValues.
 */
package cn.mellatec.health.profile

import cn.mellatec.health.data.ChatMessage

internal class ChatMessageOrderComparator : Comparator<ChatMessage> {
  override fun compare(lhs: ChatMessage, rhs: ChatMessage): Int = compareValues(lhs.order, rhs.order)
}
