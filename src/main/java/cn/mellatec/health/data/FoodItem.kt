/*
 * Holds a serializable food entry, recommended or flagged to avoid, and matches free text against
 * its name and aliases.
 */
package cn.mellatec.health.data

import kotlinx.serialization.Serializable

/**
 * 食物条目。
 * - avoid=true：不建议吃/易过敏
 * - avoid=false：推荐食物
 */
@Serializable
data class FoodItem(
    var id: String = uuid(),
    var name: String = "",
    var emoji: String = "🍽️",
    var reason: String = "",
    var aliases: List<String> = emptyList(),
    var avoid: Boolean = false,
) {
    /** 食物文本是否包含该食物的名称或别名；名称或别名包含食物文本时，文本须至少 2 个字符 */
    fun matches(food: String): Boolean {
        val f = food.trim()
        // Blank or whitespace-only text never matches.
        if (f.isEmpty()) return false
        // Empty keys are skipped. For name "牛奶", "喝牛奶" matches because it contains the key, but
        // "奶" does not, since reverse containment needs at least 2 characters.
        return listOf(name).plus(aliases).any { k ->
            k.isNotEmpty() && (f.contains(k) || (k.contains(f) && f.length >= 2))
        }
    }
}
