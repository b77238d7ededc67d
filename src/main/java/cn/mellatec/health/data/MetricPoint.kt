package cn.mellatec.health.data

/** 一个指标数据点。 */
data class MetricPoint(
    /** 日期的毫秒时间戳。 */
    val date: Long,
    /** 数值。 */
    val value: Double,
    /** 文字值。 */
    val text: String,
)
