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
    /**
     * Returns a copy with only order replaced; the original is left unchanged.
     */
    fun withOrder(newOrder: Int): ParsedMetric =
        ParsedMetric(name, value, unit, reference, status, note, sys, newOrder)

    companion object {
        fun of(json: JsonObject): ParsedMetric {
            // An empty status falls back to "normal", and a missing order becomes 0.
            val st = str(json, "status").ifEmpty { "normal" }
            return ParsedMetric(
                name = str(json, "name"),
                value = str(json, "value"),
                unit = str(json, "unit"),
                reference = str(json, "reference"),
                status = st,
                note = strOrNull(json, "note"),
                sys = strOrNull(json, "sys"),
                order = int_(json, "order") ?: 0,
            )
        }
    }
}
