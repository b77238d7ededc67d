package cn.mellatec.health.profile

/** 关注点，来源为 用药基因 / 漏服 / 体检异常 / 基因检测结果 */
data class FocusItem(
    val id: String,
    val source: Source,
    val title: String,
    val detail: String,
    /** 小标签 */
    val tag: String,
    /** 紧急度 */
    val level: Int,
    /** "为什么要关注" */
    val why: String = "",
    /** 下一步执行清单 */
    val actions: List<String> = emptyList(),
    /** "现在为什么要注意"速评 */
    val note: String = "",
    /** 基因检测结果的一句话补充 */
    val evidence: String = "",
) {
    /**
     * Constants follow the class comment's order: medication gene, missed dose, checkup
     * abnormality, gene test result.
     */
    enum class Source { medGene, missedDose, checkup, gene }
}
