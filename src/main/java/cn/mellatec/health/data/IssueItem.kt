/*
 * Serializable, mutable record of one issue, ordered by an integer.
 */
package cn.mellatec.health.data

import kotlinx.serialization.Serializable

/**
 * priorityRaw stays a plain string and defaults to "maintain".
 */
@Serializable
class IssueItem(
    var title: String = "",
    var subtitle: String = "",
    var priorityRaw: String = "maintain",
    var order: Int = 0,
    var id: String = uuid(),
)
