/*
 * Read-only holder for one imported source report, with its metrics kept as raw JSON objects.
 */
package cn.mellatec.health.ai

import kotlinx.serialization.json.JsonObject

class CheckupSourceImport(
    val sourceId: String,
    val provider: String,
    val examDate: String,
    val title: String,
    val metrics: List<JsonObject>
)
