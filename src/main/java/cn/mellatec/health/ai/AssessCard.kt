/*
 * Builds one assessment card from a JSON object, with missing text fields becoming empty strings
 * and missing lists becoming empty. Each card and each PGx entry gets a fresh random id when
 * constructed, so parsing the same JSON twice gives different ids. The priority string picks both
 * a main colour and a matching tint from the TG palette, and any unrecognised value falls back to
 * sage.
 */
package cn.mellatec.health.ai

import androidx.compose.ui.graphics.Color
import cn.mellatec.health.ui.TG
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

class AssessCard(o: JsonObject) {
    val id = UUID.randomUUID().toString()
    val topic = o.str("topic")
    val title = o.str("title")
    val system = o.str("system")
    val priority = o.str("priority")
    val icon = o.str("icon")
    val quadrant = o.str("quadrant")
    val checkupStatus = o.str("checkup_status")
    val geneStatus = o.str("gene_status")
    val now = o.strs("now")
    val gene = o.strs("gene")
    val mech = o.str("mech")
    val act = o.strs("act")
    val pgx: List<PGx> = o.arr("").mapNotNull { e ->
        val p = e as? JsonObject ?: return@mapNotNull null
        PGx(p.str("gene"), p.str("phenotype"), p.str("note"), p.strOrNull("kind"))
    }
    val monitor = o.strs("monitor")
    /**
     * Unlike the other list fields, this stays null when the key is absent or not an array, so
     * callers can tell missing from empty.
     */
    val profileFlags: List<String>? = (o["profile_flags"] as? JsonArray)
        ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }

    class PGx(val gene: String, val phenotype: String, val note: String, val kind: String?) {
        val id = UUID.randomUUID().toString()
    }

    val color: Color get() = when (priority) {
        "red" -> TG.terracotta
        "orange" -> TG.warmOrange
        "amber" -> TG.amber
        "blue" -> TG.mistBlue
        else -> TG.sage
    }

    val tint: Color get() = when (priority) {
        "red" -> TG.terraTint
        "orange" -> TG.orangeTint
        "amber" -> TG.amberTint
        "blue" -> TG.blueTint
        else -> TG.sageTint
    }
}
