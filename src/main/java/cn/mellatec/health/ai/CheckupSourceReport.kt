/*
 * Read-only record that describes one listed report and its organization.
 */
package cn.mellatec.health.ai

class CheckupSourceReport(
    val id: String,
    val reportType: String,
    val title: String,
    val examDate: String,
    val organizationName: String
)
