/*
 * Serializable gene-report metadata; every field defaults to an empty string when absent.
 */
package cn.mellatec.health.ai

import kotlinx.serialization.Serializable

@Serializable
data class GeneReportSource(
    val owner_id: String = "",
    val report_id: String = "",
    val title: String = "",
    val version: String = "",
    val released_at: String = "",
    val evidence: String = "",
    val signature: String = "",
) {
    /**
     * Combines owner and report ids, e.g. "a" and "r1" give "a/r1".
     */
    val id: String get() = "$owner_id/$report_id"
}
