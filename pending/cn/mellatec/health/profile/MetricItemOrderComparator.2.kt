package cn.mellatec.health.profile

import cn.mellatec.health.data.MetricItem

class MetricItemOrderComparator<T> : Comparator<MetricItem> {
    override fun compare(
        a: MetricItem,
        b: MetricItem
    ): Int {
        // Sorts ascending by order; if order is nullable, null sorts first.
        return compareValues(a.order, b.order)
    }
}
