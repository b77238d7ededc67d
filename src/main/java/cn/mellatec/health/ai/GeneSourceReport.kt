/*
 * Plain report metadata holder, all strings; id aliases report_id.
 */
package cn.mellatec.health.ai

class GeneSourceReport(
    val report_id: String,
    val title: String,
    val version: String,
    val released_at: String,
    val sample_hint: String
) {
    val id: String
        get() = report_id
}
