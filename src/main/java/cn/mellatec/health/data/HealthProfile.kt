/*
 * Serializable, mutable snapshot of a health profile, holding completeness, cached markdown,
 * narrative lines, gene-signal JSON and a rolling chat summary.
 */
package cn.mellatec.health.data

import kotlinx.serialization.Serializable

/**
 * A new profile has an empty chatSummary and chatSummaryUpToOrder set to -1.
 */
@Serializable
class HealthProfile(
    var completeness: Double = 0.0,
    var profileMdCache: String = "",
    var narrative: MutableList<String> = mutableListOf(),
    var geneSignalsJSON: String = "",           // 基因特质快照的 JSON
    var chatSummary: String = "",               // 到 chatSummaryUpToOrder 为止的累积摘要
    var chatSummaryUpToOrder: Int = -1,
    var id: String = uuid()
)
