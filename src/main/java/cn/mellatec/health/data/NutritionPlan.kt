/*
 * Holds one serializable plan: request text, foods to eat more or less of, nutrients, guide lines
 * and an active flag.
 */
package cn.mellatec.health.data

import kotlinx.serialization.Serializable

/**
 * When decoding, kotlinx serialization fills any missing field from its default.
 */
@Serializable
class NutritionPlan (
    var uid: String = uuid(),
    var createdAt: Long = now(),
    var requestText: String = "",
    var eatMore: List<FoodItem> = emptyList(),
    var eatLess: List<FoodItem> = emptyList(),
    var nutrients: List<NutrientItem> = emptyList(),
    var guide: List<String> = emptyList(),
    var active: Boolean = true
)
