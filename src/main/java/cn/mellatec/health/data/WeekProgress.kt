/*
 * Turns weekly minutes and strength counts into one averaged progress fraction of at most 1.
 */
package cn.mellatec.health.data

import kotlin.math.min

class WeekProgress {
    var minutes: Int = 0
    var minutesTarget: Int = 0
    var strength: Int = 0
    var strengthTarget: Int = 0
    var activeDays: Set<Int> = emptySet()

    // Average of the capped ratios for each target that is set.
    val fraction: Double
        get() {
            // For example, 90 of 60 minutes caps at 1.0 and 1 of 2 strength gives 0.5, so the
            // fraction is 0.75.
            val parts = listOfNotNull(
                if (minutesTarget > 0) min(1.0, minutes.toDouble() / minutesTarget) else null,
                if (strengthTarget > 0) min(1.0, strength.toDouble() / strengthTarget) else null
            )
            // With no positive target this returns 0.0 instead of dividing by zero.
            return if (parts.isEmpty()) 0.0 else parts.sum() / parts.size
        }
}
