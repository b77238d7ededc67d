package cn.mellatec.health.ai

import cn.mellatec.health.data.HealthLog
import cn.mellatec.health.data.RedFlag

/** 解析出的指标 + 人话回复 + 可能的风险提示。 */
class LogParseResult(
    val entries: List<HealthLog>,
    val reply: String,
    val redFlag: RedFlag?,
    val offline: Boolean = false,
)
