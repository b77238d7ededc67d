/*
 * Produces the health profile Markdown by posting the filled profile fields, the narrative and the
 * current Markdown to the "profile-refine" endpoint. The returned text goes into the first health
 * profile's profileMdCache, and the store is saved. refineIfNeeded runs only when that cache is
 * empty and there is input. forceRefine always makes the call. Any failure yields null and leaves
 * the cache unchanged.
 */
package cn.mellatec.health.ai

import cn.mellatec.health.data.ProfileFieldItem
import cn.mellatec.health.data.Store
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * 档案 AI refine：合并已填写字段与 narrative 提炼档案 Markdown。
 */
object ProfileService {
    /**
     * True while refineIfNeeded has a call in flight, so a second refineIfNeeded returns early.
     * forceRefine neither reads nor sets it.
     */
    private var refining = false

    suspend fun refineIfNeeded(db: Store = Store.shared) {
        if (refining) return
        val profile = db.healthProfiles.firstOrNull() ?: return
        // A non-empty cache is kept, so only forceRefine can replace existing Markdown.
        if (profile.profileMdCache.isNotEmpty()) return
        val fields = db.profileFields.filter { it.filled }
        if (fields.isEmpty() && profile.narrative.isEmpty()) return

        refining = true
        try {
            // Because of the check above, current_md is always empty on this path.
            callRefine(fields, profile.narrative, profile.profileMdCache)?.let { md ->
                profile.profileMdCache = md
                db.save()
            }
        } finally {
            // Reset in finally so that a thrown error cannot leave the flag stuck true.
            refining = false
        }
    }

    suspend fun forceRefine(db: Store = Store.shared) {
        val profile = db.healthProfiles.firstOrNull() ?: return
        val fields = db.profileFields.filter { it.filled }
        callRefine(fields, profile.narrative, profile.profileMdCache)?.let { md ->
            profile.profileMdCache = md
            db.save()
        }
    }

    /**
     * Request body is {"context": {"fields": [{category, key, value}...], "narrative": ...,
     * "current_md": ...}}. Any exception, including during the request, becomes null.
     */
    private suspend fun callRefine(fields: List<ProfileFieldItem>, narrative: List<String>, current: String): String? =
        try {
            val ctx = buildJsonObject {
                putJsonObject("context") {
                    put("fields", JsonArray(fields.map { f ->
                        buildJsonObject {
                            put("category", f.category); put("key", f.key); put("value", f.value)
                        }
                    }))
                    put("narrative", narrative.toJson())
                    put("current_md", current)
                }
            }
            Http.post("profile-refine", ctx).strOrNull("profile_md")
        } catch (_: Exception) { null }
}
