/*
 * Serializable import payload holding a report, gene cards and signals JSON; limitations default
 * to empty, and source defaults to null and can be reassigned.
 */
package cn.mellatec.health.ai

import kotlinx.serialization.Serializable

@Serializable
class GeneSourceImport(
    val report: GeneReportData,
    val gene_cards: List<GeneCard>,
    val gene_signals_json: String,
    val count: Int,
    val limitations: List<String> = emptyList(),
    var source: GeneReportSource? = null
)
