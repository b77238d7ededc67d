package cn.mellatec.health.data

import kotlinx.serialization.Serializable

/** 用药打卡流水。*/
@Serializable
class MedDoseLog(
    var medUID: String = "",
    var day: String = "",
    var time: String = "",
    var takenAt: Long = now(),
    var id: String = uuid()
)
