/*
 * Hashing helpers: sha256 returns a hex digest, and sorted fixes JSON key order so equal content
 * prints alike.
 */
package cn.mellatec.health.ai

import java.security.MessageDigest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

fun sha256(s: String): String {
    val bytes = MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
    // Each of the 32 digest bytes becomes two lowercase hex digits, giving 64 characters.
    return bytes.joinToString("") { "%02x".format(it) }
}

// Returns a copy with object keys sorted recursively.
fun JsonElement.sorted(): JsonElement = when (this) {
    is JsonObject -> JsonObject(entries.sortedBy { it.key }.associate { it.key to it.value.sorted() })
    is JsonArray -> JsonArray(map { it.sorted() })
    else -> this
}
