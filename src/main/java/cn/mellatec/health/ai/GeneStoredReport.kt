/*
 * Bundles a gene report's source, content and limitations into one mutable, serializable record
 * identified through its source.
 */
package cn.mellatec.health.ai

import kotlinx.serialization.Serializable

@Serializable
data class GeneStoredReport(
    var source: GeneReportSource,
    var meta: GeneReportData.Meta,
    var sections: List<GeneReportData.Section>,
    var highlights: List<GeneReportData.Highlight>,
    var cards: List<GeneCard>,
    var signalsJSON: String,
    var limitations: List<String>,
) {
    /**
     * Computed on each read with no backing field, so serialization skips it and it follows any
     * reassigned source.
     */
    val id: String get() = source.id
}
