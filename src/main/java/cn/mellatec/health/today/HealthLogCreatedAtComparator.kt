/*
 * Orders health logs newest first by comparing createdAt with the arguments swapped.
 */
package cn.mellatec.health.today

import cn.mellatec.health.data.HealthLog

import java.util.Comparator

class HealthLogCreatedAtComparator : Comparator<HealthLog> {
    override fun compare(a: HealthLog, b: HealthLog): Int = compareValues(b.createdAt, a.createdAt)
}
