/*
 * Plain subject holder with a completed-report flag; id aliases owner_id.
 */
package cn.mellatec.health.ai

class GeneSourceSubject(
    val owner_id: String,
    val name: String,
    val sex: String,
    val identity_hint: String,
    val completed_report_available: Boolean
) {
    val id: String
        get() = owner_id
}
