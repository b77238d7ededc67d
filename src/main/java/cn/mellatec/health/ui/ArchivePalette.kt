/*
 * Maps archive-screen color roles to values taken from TG, except cards, which are fixed to plain
 * white.
 */
package cn.mellatec.health.ui

import androidx.compose.ui.graphics.Color

/** “健康档案”专属调色板，复用全局令牌，按档案视觉体系取用。 */
object ArchivePalette {
    val background = TG.cream   // 页面底色
    val card = Color.White               // 白色模块卡片
    val border = TG.border
    val ink = TG.ink
    val secondary = TG.inkMed
    val accent = TG.sage      // 绿色强调
    val hero = TG.sageTint      // 浅绿
}
