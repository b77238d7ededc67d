/*
 * Reduces profile fields to display chips, each tagged with a tone chosen by keyword matching on
 * its key or value.
 */
package cn.mellatec.health.ui

import cn.mellatec.health.data.ProfileFieldItem

object ProfileSummary {

    /** At most the first 8 filled entries, each reduced to one summary chip (value only). */
    fun chips(fields: List<ProfileFieldItem>): List<Chip> =
        fields
            .filter { it.filled && it.value.isNotEmpty() }
            .take(8)
            .map { e ->
                val tone = when {
                    // Checks run in order, so a field that matches both the first and the second
                    // list gets tone 1.
                    e.value.contains("他汀") || e.key.contains("用药") || e.key.contains("在服") -> 1
                    e.value.contains("异常") || e.value.contains("斑块") || e.value.contains("偏高") || e.value.contains("高") || e.key.contains("现患") -> 2
                    else -> 0
                }
                Chip(e.value, tone)
            }

    /**
     * Tone is 0, 1 or 2; as a plain class, chips compare by identity.
     */
    class Chip(val text: String, val tone: Int)
}
