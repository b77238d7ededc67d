/*
 * Turns stored risk-level and source keys into Chinese display labels and theme colors.
 */
package cn.mellatec.health.data

import androidx.compose.ui.graphics.Color
import cn.mellatec.health.ui.TG

/** 风险分级/来源展示辅助。 */
object RiskLevel {
    fun label(l: String) = when (l) { "focus" -> "重点关注"; "keep" -> "保持即可"; else -> "需要留意" }
    /**
     * Any unrecognized level, as in label's fallback, gets the amber middle tier.
     */
    fun color(l: String): Color = when (l) {
        "focus" -> TG.terracotta
        "keep" -> TG.sage
        else -> TG.amber
    }
    fun sourceLabel(k: String) = when (k) {
        "family" -> "家族史"; "condition" -> "已患疾病"; "gene" -> "基因"; "checkup" -> "体检"; else -> "生活方式"
    }
}
