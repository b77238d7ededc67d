/*
 * Serializable record of one health screening; every field has a default, so decoding fills absent
 * keys, with id taken from uuid().
 */
package cn.mellatec.health.data

import kotlinx.serialization.Serializable

@Serializable
data class ScreeningItem(
    var id: String = uuid(),
    var name: String = "",
    var intervalMonths: Int = 12,
    var reason: String = "",
    var relatedRisk: String = "",
    var keywords: List<String> = emptyList(),
    var lastDate: String = "",
    var booked: Boolean = false,
)
