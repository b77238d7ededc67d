/*
 * Orders organizations by latestExamDate, newest first, by passing b before a to compareValues,
 * which ranks null lowest, so nulls come last.
 */
package cn.mellatec.health.profile

import cn.mellatec.health.ai.CheckupSourceOrganization

import kotlin.comparisons.compareValues

// Newest latest exam date first
class CheckupSourceImportSortedByDescending<T> : java.util.Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as CheckupSourceOrganization).latestExamDate,
        (a as CheckupSourceOrganization).latestExamDate,
    )
}
