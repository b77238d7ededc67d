/*
 * Turns one JSON object that describes a medicine into typed properties, each read once by key
 * when the object is constructed. Text fields stay nullable, while cautions, side effects and
 * interactions are plain lists. An optional nested "suggested" object becomes a Suggested dosing
 * record.
 */
package cn.mellatec.health.ai

import kotlinx.serialization.json.JsonObject

class ParsedMedicine(json: JsonObject) {

    val isMedicine: Boolean? = json.bool("is_medicine")
    val name: String? = json.strOrNull("name")
    val genericName: String? = json.strOrNull("generic_name")
    val brand: String? = json.strOrNull("brand")
    val strength: String? = json.strOrNull("strength")
    val form: String? = json.strOrNull("form")
    val manufacturer: String? = json.strOrNull("manufacturer")
    val category: String? = json.strOrNull("category")
    val purpose: String? = json.strOrNull("purpose")
    val usage: String? = json.strOrNull("usage")
    val cautions: List<String> = json.strs("cautions")
    val sideEffects: List<String> = json.strs("side_effects")
    val interactions: List<String> = json.strs("interactions")
    val storage: String? = json.strOrNull("storage")
    /**
     * The dosing record is built only when json.obj returns an object for "suggested". Otherwise
     * suggested is null and no dosing fields exist at all.
     */
    val suggested: Suggested? = json.obj("suggested")?.let { s ->
        Suggested(
            s.int("times_per_day"),
            s.dbl("amount"),
            s.strOrNull("unit"),
            s.strOrNull("meal"),
            s.bool("as_needed"),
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
