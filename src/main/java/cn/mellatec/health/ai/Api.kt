/*
 * Extension readers that pull typed fields out of a parsed JSON object, plus a helper that turns a
 * string list into a JSON array. Most fall back to null or an empty value when a key is missing or
 * holds another kind of element.
 */
package cn.mellatec.health.ai

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * A missing key or JSON null gives "", but a non-primitive value makes jsonPrimitive throw.
 */
internal fun JsonObject.str(k: String) = this[k]?.jsonPrimitive?.contentOrNull ?: ""
internal fun JsonObject.strOrNull(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
/**
 * Falls back to reading a double and truncating, so 3.7 becomes 3.
 */
internal fun JsonObject.int(k: String) = (this[k] as? JsonPrimitive)?.intOrNull ?: (this[k] as? JsonPrimitive)?.doubleOrNull?.toInt()
internal fun JsonObject.dbl(k: String) = (this[k] as? JsonPrimitive)?.doubleOrNull
internal fun JsonObject.bool(k: String) = (this[k] as? JsonPrimitive)?.booleanOrNull
/**
 * A missing or non-array value yields an empty array, so strs returns an empty list.
 */
internal fun JsonObject.arr(k: String) = this[k] as? JsonArray ?: JsonArray(emptyList())
internal fun JsonObject.obj(k: String) = this[k] as? JsonObject
internal fun JsonObject.strs(k: String) = arr(k).mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
internal fun List<String>.toJson() = JsonArray(map { JsonPrimitive(it) })
