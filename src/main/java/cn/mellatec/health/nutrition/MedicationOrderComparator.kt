/*
 * Orders medications in ascending order of their order field, using compareValues.
 */
package cn.mellatec.health.nutrition

import cn.mellatec.health.data.Medication

internal class MedicationOrderComparator : Comparator<Medication> {
    override fun compare(a: Medication, b: Medication): Int =
        compareValues(a.order, b.order)
}
