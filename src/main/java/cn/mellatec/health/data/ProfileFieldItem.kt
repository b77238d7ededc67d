/*
 * A serializable, mutable profile entry with defaults, where each instance calls uuid() for its
 * default id.
 */
package cn.mellatec.health.data

import kotlinx.serialization.Serializable

@Serializable
class ProfileFieldItem constructor(
    var key: String = "",
    var category: String = "A",
    var value: String = "",
    var source: String = "口述",
    var confidence: Double = 0.5,
    var updatedAt: Long = DISTANT_PAST,
    var filled: Boolean = false,
    var id: String = uuid(),
)
