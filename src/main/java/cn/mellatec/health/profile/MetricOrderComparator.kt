/*
 * Sorts metric items by ascending order; if order is nullable, compareValues puts null first.
 */
package cn.mellatec.health.profile

import cn.mellatec.health.data.MetricItem

// 按指标的 order 升序排列
internal class MetricOrderComparator : Comparator<MetricItem> {
     override fun compare(o1: MetricItem, o2: MetricItem): Int = compareValues(o1.order, o2.order)
 }
