/*
 * Extension properties giving a workout's display labels: intensity through FitIntensity.of, and
 * source, where any unknown source shows the manual label.
 */
package cn.mellatec.health.ai

import cn.mellatec.health.data.FitIntensity
import cn.mellatec.health.data.Workout

val Workout.intensityLabel: String
    get() = FitIntensity.of(intensity).label

val Workout.sourceLabel: String
    get() = when (source) {
        "healthkit" -> "健康数据"
        "voice" -> "语音记录"
        else -> "手动记录"
    }
