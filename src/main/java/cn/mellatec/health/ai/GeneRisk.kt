/*
 * Maps a risk level string to a theme foreground colour, a background tint and a Chinese display
 * label.
 */
package cn.mellatec.health.ai

import androidx.compose.ui.graphics.Color
import cn.mellatec.health.ui.TG

object GeneRisk {
    fun fg(level: String): Color = when (level) {
        "low" -> TG.mistBlue
        "mid" -> TG.warmOrange
        "high" -> TG.terracotta
        else -> TG.sage
    }

    fun bg(level: String): Color = when (level) {
        "low" -> TG.blueTint
        "mid" -> TG.orangeTint
        "high" -> TG.terraTint
        else -> TG.sageTint
    }

    /**
     * Only "unknown" gets its own label here; fg and bg treat it like any unrecognised level,
     * using sage.
     */
    fun label(level: String): String = when (level) {
        "unknown" -> "参考结果"
        "low" -> "低风险"
        "mid" -> "中风险"
        "high" -> "高风险"
        else -> "正常"
    }
}
