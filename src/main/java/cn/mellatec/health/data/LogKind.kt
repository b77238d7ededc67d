/*
 * Defines the kinds of health record, each with a display label, an icon name and a colour, and
 * maps stored strings back to a kind.
 */
package cn.mellatec.health.data

import androidx.compose.ui.graphics.Color
import cn.mellatec.health.ui.GeneHealthArea
import cn.mellatec.health.ui.TG
import cn.mellatec.health.ui.hex

/** 记录类型。*/
enum class LogKind(val label: String, val icon: String, val color: Color) {
    sleep("睡眠", "moon.zzz.fill", TG.mistBlue),
    mood("心情", "face.smiling", TG.gold),
    symptom("症状", "bandage.fill", TG.terracotta),
    bp("血压", "heart.fill", hex("C4725A")),
    glucose("血糖", "drop.fill", TG.amber),
    weight("体重", "scalemass.fill", TG.sage),
    med("服药", "pills.fill", GeneHealthArea.medication.color),
    exercise("运动", "figure.run", GeneHealthArea.fitness.color),
    diet("饮食", "fork.knife", GeneHealthArea.nutrition.color),
    note("备注", "text.bubble.fill", TG.inkMed);

    /**
     * id is the constant name, the same string that of() matches, so a kind written by id reads
     * back unchanged.
     */
    val id get() = name

    companion object {
        /**
         * Exact, case-sensitive name match; any unknown or empty string falls back to note.
         */
        fun of(raw: String) = entries.firstOrNull { it.name == raw } ?: note
        /**
         * Builds a new list on each read, with nine kinds and note left out.
         */
        val quick get() = listOf(diet, exercise, sleep, mood, symptom, bp, glucose, weight, med)
    }
}
