/*
 * Copies a ParsedMedicine recognition result onto a Medication, turning null text into empty
 * strings, and applies suggested dosing only where each suggested value passes its check.
 */
package cn.mellatec.health.ai

import cn.mellatec.health.data.MealTiming
import cn.mellatec.health.data.MedSchedule
import cn.mellatec.health.data.Medication

/** 把识别结果填进一个 Medication */
fun Medication.apply(p: ParsedMedicine) {
    val gen = p.genericName ?: ""
    // The generic name wins for display; the plain name is used only when the generic one is null
    // or empty.
    name = gen.ifEmpty { p.name ?: "" }
    genericName = gen
    brand = p.brand ?: ""
    strength = p.strength ?: ""
    form = p.form ?: ""
    manufacturer = p.manufacturer ?: ""
    category = p.category ?: ""
    purpose = p.purpose ?: ""
    usageOnLabel = p.usage ?: ""
    cautions = p.cautions.toMutableList()
    sideEffects = p.sideEffects.toMutableList()
    interactions = p.interactions.toMutableList()
    storage = p.storage ?: ""
    p.suggested?.let { s ->
        asNeeded = s.asNeeded ?: false
        if (!asNeeded) {
            s.timesPerDay?.takeIf { it > 0 }?.let {
                // A suggested count of 6 is capped to 4 before default times are built.
                timesRaw = MedSchedule.defaultTimes(minOf(it, 4)).toMutableList()
            }
        }
        s.amount?.takeIf { it > 0 }?.let { doseAmount = it }
        s.unit?.takeIf { it.isNotEmpty() }?.let { doseUnit = it }
        s.meal?.let { if (MealTiming.entries.any { t -> t.name == it }) meal = it }
    }
}
