/*
 * Scores one day's eating against a NutritionPlan and suggests a next food. day keeps only diet
 * logs and dose logs for the date's MedSchedule.dayKey. It matches eaten text against the plan's
 * eat-more and eat-less items, then counts covered nutrients and taken supplements that are not
 * archived. The score sums these and is capped at 100. matches applies the same item matching to
 * one list of recognized foods. Without a plan, both functions return empty results.
 */
package cn.mellatec.health.data

import java.time.LocalDate
import java.util.Locale

object DietScore {

    /** 每吃对一种"建议多吃"食物的加分。 */
    const val perFood = 15

    /** 每盖掉一项营养知识点的加分。 */
    const val perNutrient = 10

    /** 有补剂打卡的加分。 */
    const val supplementBonus = 10

    /**
     * 按当天饮食记录、补剂打卡与方案对照，算出当天得分与下一步建议。
     * 饮食记录条目文本与 FoodItem.matches 做多吃/少吃匹配。
     */
    fun day(
        plan: NutritionPlan?,
        logs: List<HealthLog>,
        meds: List<Medication>,
        doseLogs: List<MedDoseLog>,
        date: LocalDate = LocalDate.now(),
    ): DietDay {
        // With no plan the result is an all-default DietDay, so hasRecords stays false even when
        // logs exist.
        val p = plan ?: return DietDay()
        val key = MedSchedule.dayKey(date)
        val dietLogs = logs.filter { it.day == key && it.kind == "diet" }
        val has = dietLogs.isNotEmpty()
        // 一条饮食记录的 items 逐个当候选项，items 为空时用 valueText
        val eaten = dietLogs.flatMap { it.items.ifEmpty { listOf(it.valueText) } }

        val more = p.eatMore.filter { item -> eaten.any { item.matches(it) } }
        val less = p.eatLess.filter { item -> eaten.any { item.matches(it) } }

        // 补剂：药箱里未归档的补剂中今天有打卡的
        val supplements = meds.filter { it.isSupplement && !it.archived }
        val takenDrugUids = doseLogs.filter { it.day == key }.map { it.medUID }.toSet()
        val supTaken = supplements.filter { takenDrugUids.contains(it.uid) }.map { it.name }

        // 营养覆盖：营养项的食物与今天吃过的（含命中的方案项名）互相包含；或服用了名称包含该营养名的补剂
        val tagPool = eaten + (p.eatMore + p.eatLess).filter { item -> eaten.any { item.matches(it) } }.map { it.name }
        // A nutrient counts when a pool entry and one of its foods contain each other, skipping
        // empty foods and blank entries, or when a normalized taken-supplement name contains it.
        val nutrients = p.nutrients.filter { n ->
            tagPool.any { t -> n.foods.any { f -> f.isNotEmpty() && t.isNotBlank() && (t.contains(f) || f.contains(t)) } } ||
                supTaken.any { normalize(it).contains(normalize(n.name)) }
        }.map { it.name }

        // Eat-less hits do not lower the score; for example, two hits, three nutrients and one
        // supplement give 30 + 30 + 10 = 70.
        val score = minOf(
            100,
            more.size * perFood +
                nutrients.size * perNutrient +
                if (supTaken.isEmpty()) 0 else supplementBonus,
        )
        // next is the first eat-more item not yet matched; the tip previews the capped score one
        // more food would give.
        val next = p.eatMore.firstOrNull { !more.contains(it) }
        val nextTip = when {
            score < 100 && next != null -> "再吃一份${next.name}，就能到 ${minOf(100, score + perFood)} 分"
            score >= 100 -> "今天吃得很好 👏"
            else -> ""
        }
        return DietDay().apply {
            hasRecords = has
            this.score = score
            moreEaten = more
            lessEaten = less
            nutrientsCovered = nutrients
            supplementsTaken = supTaken
            this.nextTip = nextTip
        }
    }

    /** 单次识别结果与方案的匹配：命中的多吃/少吃项 */
    fun matches(foods: List<String>, plan: NutritionPlan?): Pair<List<FoodItem>, List<FoodItem>> {
        val p = plan ?: return emptyList<FoodItem>() to emptyList()
        val more = p.eatMore.filter { item -> foods.any { item.matches(it) } }
        val less = p.eatLess.filter { item -> foods.any { item.matches(it) } }
        return more to less
    }

    fun normalize(s: String): String = s.lowercase(Locale.ROOT).replace(" ", "")
}
