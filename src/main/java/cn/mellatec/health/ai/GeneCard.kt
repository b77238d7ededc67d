package cn.mellatec.health.ai

import kotlinx.serialization.Serializable

/** A single card of a gene report. */
@Serializable
data class GeneCard(
    var gene: String = "",
    var domain: String = "",
    var detail: String = "",
    var tone: String = "sage",
    var category: String? = null,
)
