package cn.mellatec.health.ai

/** 体检解析结果（泛指标模型）。 */
class ParsedCheckup(
    val metrics: List<ParsedMetric>,
    val date: String,
    val provider: String,
    /** 识别失败的页码；全部成功时为空。 */
    val failedPages: List<Int> = emptyList(),
)
