/*
 * Builds, once at construction, every list and count the profile charts and stats need from one
 * list of metric items. The items are grouped into reports by CheckupHistory, and the first
 * report's metrics drive the single-report views. Conclusion items are kept apart from the
 * metrics, and trends use every item.
 */
package cn.mellatec.health.profile

import cn.mellatec.health.ai.CheckupHistory
import cn.mellatec.health.data.MetricItem

// 由指标记录一次性算出各图表/统计所需的纯数据
class CheckupDigest(items: List<MetricItem>) {
     val reports: List<CheckupHistory.Report> = CheckupHistory.reports(items)
     /**
      * With no reports this is empty, so every list derived from it below is empty too.
      */
     val latest: List<MetricItem> = reports.firstOrNull()?.metrics.orEmpty()
     val latestMetrics: List<MetricItem> = latest.filterNot { CheckupInsight.isConclusion(it) }
     val abnormal: List<MetricItem> = latestMetrics.filter { CheckupInsight.isAbnormal(it) }
     /**
      * Conclusions are read from the unfiltered list, since latestMetrics has already dropped
      * them.
      */
     val conclusions: List<CheckupInsight.Conclusion> = CheckupInsight.conclusions(latest)
     val sections: List<MetricGrouping.Section> = MetricGrouping.sections(latestMetrics)
     val trends: List<Pair<String, List<CheckupHistory.TrendPoint>>> = CheckupHistory.trends(items)

     ///////////////////////////////////////////////////////////////////////////
     // 按报告的统计：指标数 / 异常数（均不含结论项）
     ///////////////////////////////////////////////////////////////////////////
     val reportStats: Map<String, Pair<Int, Int>> =
         reports.associate { rep ->
             val metrics = rep.metrics.filterNot { CheckupInsight.isConclusion(it) }
             val total = metrics.size
             val abn = metrics.count { CheckupInsight.isAbnormal(it) }
             // Keyed by report id; if two reports share an id, the later pair wins.
             rep.id to (total to abn)
         }
 }
