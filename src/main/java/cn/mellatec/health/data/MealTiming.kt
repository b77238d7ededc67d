/*
 * Lists meal-timing choices with labels; of() maps stored names back, defaulting to none.
 */
package cn.mellatec.health.data

/** 饭前饭后。*/
enum class MealTiming(val label: String) {
    none("不限"), before("饭前"), after("饭后"), with("随餐"), empty("空腹"), bed("睡前");

    companion object {
        fun of(raw: String) = entries.firstOrNull { it.name == raw } ?: none
    }
}
