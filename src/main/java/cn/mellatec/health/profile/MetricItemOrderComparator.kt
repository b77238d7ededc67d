/*
 * Sorts metric items by their order field, ascending, via compareValues.
 */
package cn.mellatec.health.profile

import cn.mellatec.health.data.MetricItem

class MetricItemOrderComparator : Comparator<MetricItem> {
  override fun compare(lhs: MetricItem, rhs: MetricItem): Int = compareValues(lhs.order, rhs.order)
}
