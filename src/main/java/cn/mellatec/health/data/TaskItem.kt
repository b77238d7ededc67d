/*
 * A mutable task record that kotlinx.serialization can encode; every field has a default, so it
 * can be built empty or decoded from data that omits fields.
 */
package cn.mellatec.health.data

import kotlinx.serialization.Serializable

@Serializable
class TaskItem(
    var title: String = "",
    var time: String = "",
    var done: Boolean = false,
    var subtitle: String = "",
    var order: Int = 0,
    var kind: String = "habit",
    var sourceTopic: String = "",
    var recurring: Boolean = true,
    var notifyHour: Int = -1,
    var notifyMinute: Int = 0,
    var lastResetDay: String = "",
    var completedOn: String = "",
    var id: String = uuid()
)
