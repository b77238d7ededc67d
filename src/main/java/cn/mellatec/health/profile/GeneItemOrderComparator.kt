/*
 * Orders GeneItem values ascending by their order field using compareValues.
 */
package cn.mellatec.health.profile

import cn.mellatec.health.data.GeneItem

class GeneItemOrderComparator<T> : Comparator<GeneItem> {
    override fun compare(
        o1: GeneItem,
        o2: GeneItem
    ): Int {
        return compareValues(o1.order, o2.order)
    }
}
