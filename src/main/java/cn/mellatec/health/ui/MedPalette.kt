/*
 * Reuses the medication area color as tone, and the same color at 10% alpha as tint.
 */
package cn.mellatec.health.ui

/** 个人药箱方向徽标色 —— 橙 */
object MedPalette {
    val tone = GeneHealthArea.medication.color
    val tint = GeneHealthArea.medication.color.copy(alpha = 0.10f)
}
