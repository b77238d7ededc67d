package cn.mellatec.health.data

import kotlinx.serialization.Serializable

/** 运动计划：一场"计划"= (动作, 时长, 强度) + 排期 (weekdays/time/remind) */
@Serializable
data class PlanSession(
    var id: String = uuid(),
    var activity: String = "快走",
    var kind: String = "cardio",
    var minutes: Int = 30,
    var intensity: String = "moderate",
    var weekdays: List<Int> = emptyList(),
    var time: String = "",
    var remind: Boolean = false,
)
