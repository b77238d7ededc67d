/*
 * Pairs each metric status with a label and foreground and background colors, and parses raw names
 * with a normal fallback.
 */
package cn.mellatec.health.ui

import androidx.compose.ui.graphics.Color

/** 指标/症状状态。 */
enum class MetricStatus(val text: String, val fg: Color, val bg: Color) {
    normal("正常", TG.sage, TG.sageTint),
    high("偏高", TG.terracotta, TG.terraTint),
    low("偏低", TG.warmOrange, TG.orangeTint),
    borderline("临界", TG.mistBlue, TG.blueTint),
    watch("需关注", TG.warmOrange, TG.orangeTint);

    /** 正常态数值用墨色，异态用状态色。 */
    val valueColor: Color get() = if (this == normal) TG.ink else fg
    companion object {
        /**
         * The name match is case-sensitive, so "High" or any unknown text yields normal.
         */
        fun of(raw: String): MetricStatus = entries.firstOrNull { it.name == raw } ?: normal
    }
}
