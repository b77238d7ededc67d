/*
 * Holds one nutrient entry with an id, its cause, suggested foods and supplement notes.
 */
package cn.mellatec.health.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts missing fields, and an absent id gets a fresh
 * uuid() value.
 */
@Serializable
data class NutrientItem(
    var id: String = uuid(),
    var name: String = "",             // 营养素名称，如"钙"
    var reason: String = "",           // 为什么缺
    var foods: List<String> = emptyList(), // 推荐食物
    var supplementNote: String = ""    // 补充建议/注意事项
)
