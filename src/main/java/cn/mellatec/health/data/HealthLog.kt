package cn.mellatec.health.data

import kotlinx.serialization.Serializable

// ===== 健康日志 =====
// kind:record = 医疗记录(化验/检查/药单/病历)，medication = 当前用药，note = 备忘
// flag: normal / high / low / abnormal
@Serializable
class HealthLog(
    var kind: String = "note",       // record / medication / note
    var title: String = "",
    var valueText: String = "",      // 展示用原文，如 "16.2"、"氨+乳酸托帕酯"
    var v1: Double = 0.0,            // 主数值
    var v2: Double = 0.0,
    var unit: String = "",
    var flag: String = "normal",     // normal / high / low / abnormal
    var rawText: String = "",        // 原始文本
    var source: String = "text",     // text / photo / history
    var batch: String = "",          // 同一批多条共享的批次ID
    var uid: String = uuid(),
    var items: MutableList<String> = mutableListOf(), // 子项
    var createdAt: Long = now(),
    var day: String = MedSchedule.dayKey()
)
