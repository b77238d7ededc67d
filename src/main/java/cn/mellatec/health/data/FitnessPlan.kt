/*
 * Holds one fitness plan as a serializable, mutable record. Each new instance gets a fresh uid and
 * creation time from its defaults, and the mode string selects daily or weekly.
 */
package cn.mellatec.health.data

import kotlinx.serialization.Serializable

/** 一份健身计划（周计划 weekly / 每日指令 daily）。 */
@Serializable
class FitnessPlan(
    var uid: String = uuid(),
    /** "daily" 为每日指令；"weekly" 为周计划。 */
    var mode: String = "weekly",
    var title: String = "",
    var requestText: String = "",
    var weeklyMinutes: Int = 150,
    var strengthTimes: Int = 2,
    /** 每日步数目标；默认 0。 */
    var dailySteps: Int = 0,
    var sessions: List<PlanSession> = emptyList(),
    var rationale: List<String> = emptyList(),
    var cautions: List<String> = emptyList(),
    var gentle: Boolean = false,
    var active: Boolean = true,
    var createdAt: Long = now(),
) {
    /**
     * Only the exact string "daily" counts; any other mode, including the "weekly" default, reads
     * as false.
     */
    val isDaily: Boolean get() = mode == "daily"
}
