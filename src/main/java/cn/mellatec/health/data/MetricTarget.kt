/*
 * Serializable health-metric target holding range bounds, aliases, unit and log kind; every field
 * has a default, so absent fields still decode.
 */
package cn.mellatec.health.data

import kotlinx.serialization.Serializable

/**
 * 体检指标目标——目标区间 + 名称别名。
 */
@Serializable
data class MetricTarget(
    var name: String = "",
    var aliases: List<String> = emptyList(),
    var target: String = "",
    var low: Double? = null,
    var high: Double? = null,
    var unit: String = "",
    var logKind: String = ""
) {
    /**
     * Id is read from the mutable name on each access, so renaming changes it.
     */
    val id: String get() = name
}
