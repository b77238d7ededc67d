/*
 * A serializable test-result row: a named value with its unit, reference and status, tagged with
 * its source report, report date and import time; id defaults to uuid() per instance.
 */
package cn.mellatec.health.data

import kotlinx.serialization.Serializable

@Serializable
class MetricItem(
    var name: String = "",
    var value: String = "",
    var unit: String = "",
    var reference: String = "",
    var statusRaw: String = "normal",
    var note: String? = null,
    var sys: String = "",
    var order: Int = 0,
    /** 来源报告 ID 与日期。 */
    var reportID: String = "",
    var reportDate: String = "",
    var importedAt: Long = DISTANT_PAST,
    var id: String = uuid(),
)
