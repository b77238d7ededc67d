/*
 * Read-only record that summarizes one organization and its reports.
 */
package cn.mellatec.health.ai

class CheckupSourceOrganization(
    val code: String,
    val name: String,
    val province: String,
    val reportCount: Int,
    val latestExamDate: String
)
