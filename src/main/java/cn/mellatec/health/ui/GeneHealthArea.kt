/*
 * Enumerates five gene-to-health areas. Each entry carries a display title, an icon name, a color
 * built with hex and a one-line purpose. The only extra member is id, which exposes the entry name
 * as a key.
 */
package cn.mellatec.health.ui

import androidx.compose.ui.graphics.Color

/**
 * 基因→健康行动的五个业务方向。
 */
enum class GeneHealthArea(
    /** 中文端展示标题。 */
    val title: String,
    /** SF Symbol 名称。 */
    val icon: String,
    /** 标题语义色。 */
    val color: Color,
    /** 该方向做的事，一句话。 */
    val purpose: String,
) {
    /**
     * Declaration order is the order of entries, so code iterating them sees prevention first and
     * traits last.
     */
    prevention(
        title = "疾病预防",
        icon = "heart.text.square",
        color = hex("B84A32"),
        purpose = "最该注意哪几种病、该做哪些筛查、盯住哪些指标",
    ),
    nutrition(
        title = "营养指导",
        icon = "carrot",
        color = hex("4F7350"),
        purpose = "多吃什么、少吃什么、重点补什么，吃对了饮食评分会加分",
    ),
    medication(
        title = "个人药箱",
        icon = "cross.case",
        color = hex("A85A12"),
        purpose = "管好正在吃的药：按时提醒，对照基因报告留意用药风险",
    ),
    fitness(
        title = "科学健身",
        icon = "figure.run",
        color = hex("36607E"),
        purpose = "说说想怎么练，小真出计划，跟着练、自动记录进度",
    ),
    /**
     * The semicolon ends the entry list. Because id returns the entry name, such as "fitness",
     * renaming an entry changes its key.
     */
    traits(
        title = "个性特征",
        icon = "person.crop.square",
        color = hex("6D4E80"),
        purpose = "理解身体倾向，找到更适合自己的生活习惯",
    );

    /** 稳定 key，即枚举名。 */
    val id: String get() = name
}
