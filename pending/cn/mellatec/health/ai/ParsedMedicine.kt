package cn.mellatec.health.ai

import kotlinx.serialization.json.JsonObject

/**
 * Every field is nullable or a list, so a partial JSON reply still yields an instance.
 */
class ParsedMedicine(json: JsonObject) {

    val isMedicine: Boolean? = bool(json, "is_medicine")
    val name: String? = strOrNull(json, "name")
    val genericName: String? = strOrNull(json, "generic_name")
    val brand: String? = strOrNull(json, "brand")
    val strength: String? = strOrNull(json, "strength")
    val form: String? = strOrNull(json, "form")
    val manufacturer: String? = strOrNull(json, "manufacturer")
    val category: String? = strOrNull(json, "category")
    val purpose: String? = strOrNull(json, "purpose")
    val usage: String? = strOrNull(json, "usage")
    val cautions: List<String> = strs(json, "cautions")
    val sideEffects: List<String> = strs(json, "side_effects")
    val interactions: List<String> = strs(json, "interactions")
    val storage: String? = strOrNull(json, "storage")
    /**
     * suggested stays null when no "suggested" object is found; inside it, each dose field may
     * still be null on its own.
     */
    val suggested: Suggested? = obj(json, "suggested")?.let { s ->
        Suggested(
            int_(s, "times_per_day"),
            dbl(s, "amount"),
            strOrNull(s, "unit"),
            strOrNull(s, "meal"),
            bool(s, "as_needed"),
        )
    }

    class Suggested(
        val timesPerDay: Int?,
        val amount: Double?,
        val unit: String?,
        val meal: String?,
        val asNeeded: Boolean?,
    )
}
