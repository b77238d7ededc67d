/*
 * Holds one day's comparison against the diet plan, filled by DietScore.day; defaults mean no plan
 * or no records.
 */
package cn.mellatec.health.data

/** 某一天与饮食方案的对照。 */
class DietDay {
    var hasRecords: Boolean = false
    var score: Int = 0
    var moreEaten: List<FoodItem> = emptyList()
    var lessEaten: List<FoodItem> = emptyList()
    var nutrientsCovered: List<String> = emptyList()
    var supplementsTaken: List<String> = emptyList()
    var nextTip: String = ""
}
