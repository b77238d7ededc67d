/*
 * Orders medications by ascending order value, the same rule RecordSheetMedicationComparator uses.
 */
package cn.mellatec.health.today

import cn.mellatec.health.data.Medication

import java.util.Comparator

class TodayMedicationComparator : Comparator<Medication> {
    override fun compare(a: Medication, b: Medication): Int = compareValues(a.order, b.order)
}
