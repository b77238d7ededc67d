/*
 * Four priority levels, each pairing a color and a tint with a fixed display label; of maps a
 * stored name back to its level.
 */
package cn.mellatec.health.ui

import androidx.compose.ui.graphics.Color

enum class Priority(val color: Color, val tint: Color, val label: String) {
    highest(TG.terracotta, TG.terraTint, "\u6700\u9ad8\u4f18\u5148 \u00b7 \u57fa\u56e0\u9ad8\u5371 + \u4f53\u68c0\u5f02\u5e38"),
    lifestyle(TG.warmOrange, TG.orangeTint, "\u751f\u6d3b\u65b9\u5f0f\u4f18\u5316 \u00b7 \u53ef\u5feb\u901f\u6539\u5584"),
    prevent(TG.mistBlue, TG.blueTint, "\u91cd\u70b9\u9884\u9632 \u00b7 \u5b9a\u671f\u76d1\u6d4b"),
    maintain(TG.sage, TG.sageTint, "\u6301\u7eed\u7ef4\u6301 \u00b7 \u4fdd\u6301\u5c31\u597d");

    /**
     * of matches the exact, case-sensitive constant name, so "Highest" yields maintain instead of
     * throwing as valueOf would.
     */
    companion object {
        /* Anything unrecognised falls back to maintain. */
        fun of(raw: String): Priority = entries.firstOrNull { it.name == raw } ?: maintain
    }
}
