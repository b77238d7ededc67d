package cn.mellatec.health.data

import kotlinx.serialization.Serializable

/** 一轮聊天消息。 */
@Serializable
class ChatMessage(
    var role: String = "assistant",
    var text: String = "",
    var phase: String = "daily",
    var createdAt: Long = DISTANT_PAST,
    var order: Int = 0,
    var id: String = uuid(),
)
