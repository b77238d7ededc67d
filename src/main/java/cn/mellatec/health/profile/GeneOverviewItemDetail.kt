/*
 * Thin wrapper that opens the item detail view with its section's key and title.
 */
package cn.mellatec.health.profile

import androidx.compose.runtime.Composable

import cn.mellatec.health.ai.GeneReportData

@Composable
fun GeneOverviewItemDetail(item: GeneReportData.Item, section: GeneReportData.Section) { GeneItemDetailView(item, section.key, section.title) }
