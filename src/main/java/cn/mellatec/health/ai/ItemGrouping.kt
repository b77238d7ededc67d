package cn.mellatec.health.ai

/** Groups report items by their group key. */
class ItemGrouping(private val source: Iterable<GeneReportData.Item>) :
    kotlin.collections.Grouping<GeneReportData.Item, Any?> {
    /**
     * Each grouping operation iterates afresh, so the source must be re-iterable.
     */
    override fun sourceIterator(): Iterator<GeneReportData.Item> = source.iterator()
    override fun keyOf(element: GeneReportData.Item): Any? = element.group
}
