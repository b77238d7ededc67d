package cn.mellatec.health.data

import kotlinx.serialization.Serializable

/**
 * 预防计划：风险项、筛查项与指导建议。
 */
@Serializable
class PreventionPlan(
    var uid: String = uuid(),
    var createdAt: Long = now(),
    var requestText: String = "",     // 用户原始请求
    var risks: List<RiskItem> = listOf(),
    var screenings: List<ScreeningItem> = listOf(),
    var guide: List<String> = listOf(),
    var active: Boolean = true,
)
