/*
 * Holds one medication record, with its label details, photo and dosing schedule, as a
 * serializable class. Every field has a default, so a record can be built empty and filled in
 * later. The photo is stored as Base64 text, and a computed property turns it back into bytes.
 */
package cn.mellatec.health.data

import android.util.Base64
import kotlinx.serialization.Serializable

/**
 * When they are not given, uid, createdAt and startDate are filled by calling uuid() and now() at
 * construction.
 */
@Serializable
class Medication(
    var uid: String = uuid(),
    var name: String = "",
    var genericName: String = "",
    var brand: String = "",
    var strength: String = "",
    var form: String = "",
    var manufacturer: String = "",
    var category: String = "",
    var purpose: String = "",
    var usageOnLabel: String = "",
    var cautions: MutableList<String> = mutableListOf(),
    var sideEffects: MutableList<String> = mutableListOf(),
    var interactions: MutableList<String> = mutableListOf(),
    var storage: String = "",
    var photoB64: String? = null,
    var createdAt: Long = now(),
    var order: Int = 0,
    var archived: Boolean = false,
    var timesRaw: MutableList<String> = mutableListOf(),
    var doseAmount: Double = 1.0,
    var doseUnit: String = "片",
    var meal: String = "none",
    var asNeeded: Boolean = false,
    var startDate: Long = now(),
    var durationDays: Int = 0,
    var remind: Boolean = true,
    var note: String = ""
) {
    /**
     * Has no backing field, so serialization skips it and only photoB64 is saved. Each read
     * decodes afresh, and setting null clears the photo.
     */
    var photo: ByteArray?
        get() = photoB64?.let { Base64.decode(it, Base64.NO_WRAP) }
        set(v) { photoB64 = v?.let { Base64.encodeToString(it, Base64.NO_WRAP) } }
}
