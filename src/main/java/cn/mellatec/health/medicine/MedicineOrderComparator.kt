/*
 * Orders medications by ascending order value, for use with sortedWith and similar sorting calls.
 */
package cn.mellatec.health.medicine

import cn.mellatec.health.data.Medication
import kotlin.comparisons.compareValues

/** 按录入顺序：order 升序。 */
class MedicineOrderComparator : Comparator<Medication> {
    override fun compare(o1: Medication, o2: Medication): Int = compareValues(o1.order, o2.order)
}
