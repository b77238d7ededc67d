/*
 * Holds one mutable risk entry with its name, level, summary, sources, modifiable and fixed
 * factors, metric targets, warnings and related modules.
 */
package cn.mellatec.health.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input without some fields still succeeds; level then
 * starts as "watch".
 */
@Serializable
data class RiskItem(
    var id: String = uuid(),
    var name: String = "",
    var level: String = "watch",
    var summary: String = "",
    var sources: List<RiskSource> = emptyList(),
    var modifiable: List<String> = emptyList(),
    var fixed: List<String> = emptyList(),
    var metrics: List<MetricTarget> = emptyList(),
    var warnings: List<String> = emptyList(),
    var modules: List<String> = emptyList()
)
