/*
 * Orders health logs newest first by swapping the arguments to compareValues on createdAt.
 */
package cn.mellatec.health.nutrition

import cn.mellatec.health.data.HealthLog

internal class HealthLogCreatedAtDescendingComparator : Comparator<HealthLog> {
    override fun compare(a: HealthLog, b: HealthLog): Int = compareValues(b.createdAt, a.createdAt)
}
