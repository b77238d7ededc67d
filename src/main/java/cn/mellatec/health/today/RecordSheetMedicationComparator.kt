/*
 * Sorts medications by ascending order value, so the lowest order comes first.
 */
package cn.mellatec.health.today

import cn.mellatec.health.data.Medication

import java.util.Comparator

class RecordSheetMedicationComparator : Comparator<Medication> {
    override fun compare(a: Medication, b: Medication): Int = compareValues(a.order, b.order)
}
