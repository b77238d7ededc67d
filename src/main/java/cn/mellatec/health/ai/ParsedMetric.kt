/*
 * Holds one checkup metric as strings and builds it from a JSON object. Instances are immutable,
 * so withOrder copies every field into a new object instead of changing order in place.
 */
package cn.mellatec.health.ai

import kotlinx.serialization.json.JsonObject

/** 单项指标（泛指标模型）。 */
class ParsedMetric(
    val name: String,
    val value: String,
    val unit: String,
    val reference: String,
    val status: String,
    val note: String?,
    val sys: String?,
    val order: Int,
) {
    fun withOrder(newOrder: Int): ParsedMetric =
        ParsedMetric(name, value, unit, reference, status, note, sys, newOrder)

    companion object {
        fun of(json: JsonObject): ParsedMetric {
            // Only an empty status string is replaced by "normal", so {"status":""} yields
            // "normal". A missing order is read as 0.
            val st = json.str("status").ifEmpty { "normal" }
            return ParsedMetric(
                name = json.str("name"),
                value = json.str("value"),
                unit = json.str("unit"),
                reference = json.str("reference"),
                status = st,
                note = json.strOrNull("note"),
                sys = json.strOrNull("sys"),
                order = json.int("order") ?: 0,
            )
        }
    }
}
