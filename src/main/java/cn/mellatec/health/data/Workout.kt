package cn.mellatec.health.data

import kotlinx.serialization.Serializable

/// A logged workout session.
@Serializable
class Workout(
    var activity: String = "",
    var kind: String = "cardio",
    var minutes: Int = 0,
    var intensity: String = "moderate",
    var start: Long = now(),
    var source: String = "manual",
    var uid: String = uuid(),
    var energyKcal: Double = 0.0,
    var externalID: String = "",
    var planSessionID: String = "",
    var batch: String = "",
    var duplicateOf: String = "",
)
