/*
 * Turns a list of checkup metrics into a JSON payload. from() maps each metric to an Item with a
 * translated flag and an empty sys field, then sorts it into the abnormal or normal list by its
 * raw status. json() serializes both lists, and each Item serializes itself.
 */
package cn.mellatec.health.ai

import cn.mellatec.health.data.MetricItem
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Checkup payload for upload: name + value + status (+ brief note), no identity,
 *  split into abnormal and normal items. */
class CheckupUpload(val abnormal: List<Item>, val normalNotable: List<Item>) {
    class Item(val item: String, val value: String, val unit: String, val ref: String,
               val flag: String, val sys: String, val note: String) {
        fun json() = buildJsonObject {
            put("item", item); put("value", value); put("unit", unit); put("ref", ref)
            put("flag", flag); put("sys", sys); put("note", note)
        }
    }

    fun json() = buildJsonObject {
        put("abnormal", JsonArray(abnormal.map { it.json() }))
        put("normal_notable", JsonArray(normalNotable.map { it.json() }))
    }

    companion object {
        fun from(metrics: List<MetricItem>): CheckupUpload? {
            // Empty input yields null rather than an upload with two empty lists.
            if (metrics.isEmpty()) return null
            val abnormalItems = mutableListOf<Item>(); val normalItems = mutableListOf<Item>()
            for (m in metrics) {
                val entry = Item(m.name, m.value, m.unit, m.reference, flagOf(m.statusRaw),
                    "", m.note ?: "")
                // Only the exact raw status "normal" goes to the normal list; any other value,
                // even one flagOf maps to "normal", goes to abnormal.
                if (m.statusRaw == "normal") normalItems.add(entry) else abnormalItems.add(entry)
            }
            return CheckupUpload(abnormalItems, normalItems)
        }
        /**
         * For example, "watch" becomes "abnormal", "borderline" becomes "high-normal", and any
         * unlisted status becomes "normal".
         */
        private fun flagOf(s: String) = when (s) {
            "low" -> "low"; "high" -> "high"; "watch" -> "abnormal"; "borderline" -> "high-normal"
            else -> "normal"
        }
    }
}
