/*
 * Holds one serializable gene entry; when decoding, absent fields take these defaults, and each
 * new instance gets an id from uuid().
 */
package cn.mellatec.health.data

import kotlinx.serialization.Serializable

@Serializable
class GeneItem(
    var gene: String = "",
    var domain: String = "",
    var detail: String = "",
    var tone: String = "sage",
    var category: String = "disease",
    var order: Int = 0,
    var id: String = uuid(),
)
