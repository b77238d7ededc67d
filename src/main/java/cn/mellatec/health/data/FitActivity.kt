/*
 * Maps free-text activity names to a kind (cardio, strength or flex) and an SF Symbol icon. It
 * first tries a substring match against the common list and then falls back to keywords. It also
 * holds Monday-first weekday labels.
 */
package cn.mellatec.health.data

object FitActivity {
    // ── 活动类型字典 ────────────────────────────────────────
    //    kind：cardio=有氧、strength=力量、flex=柔韧/平衡
    //    icon：SF Symbol
    data class Item(val name: String, val kind: String, val icon: String)
    val common: List<Item> = listOf(
        Item("快走", "cardio", "figure.walk"),  Item("慢跑", "cardio", "figure.run"),
        Item("骑车", "cardio", "figure.outdoor.cycle"),   Item("游泳", "cardio", "figure.pool.swim"),
        Item("力量训练", "strength", "dumbbell.fill"), Item("瑜伽", "flex", "figure.yoga"),
        Item("拉伸", "flex", "figure.flexibility"), Item("球类", "cardio", "figure.badminton"),
        Item("跳绳", "cardio", "figure.jumprope"),  Item("爬楼梯", "cardio", "figure.stairs"),
        Item("太极", "flex", "figure.taichi"),           Item("舞蹈", "cardio", "figure.dance")
    )
    /**
     * Takes the first common entry whose name the activity contains, or whose name contains a
     * non-empty activity; e.g. "晨间快走" matches "快走". With no match, single characters and then the
     * given kind pick the icon, so "" falls through to kind.
     */
    fun icon(activity: String, kind: String): String =
        common.firstOrNull { activity.contains(it.name) || (it.name.contains(activity) && activity.isNotEmpty()) }?.icon
            ?: when {
                activity.contains("走") -> "figure.walk"
                activity.contains("跑") -> "figure.run"
                activity.contains("球") -> "figure.badminton"
                else -> when (kind) { "strength" -> "dumbbell.fill"; "flex" -> "figure.flexibility"; else -> "figure.mixed.cardio" }
            }
    fun kind(activity: String): String {
        // Unlike icon, only the activity containing a listed name counts here, so "走" alone ends
        // up as cardio by default.
        common.firstOrNull { activity.contains(it.name) }?.let { return it.kind }
        val strengthWords = listOf("力量", "哑铃", "深蹲", "俯卧撑", "器械", "平板支撑", "弹力带")
        if (strengthWords.any { activity.contains(it) }) return "strength"
        val flexWords = listOf("瑜伽", "拉伸", "太极", "普拉提", "八段锦")
        if (flexWords.any { activity.contains(it) }) return "flex"
        return "cardio"
    }

    // ── 星期名 ────────────────────────────────────────
    val weekdayNames = listOf("一", "二", "三", "四", "五", "六", "日")
}
