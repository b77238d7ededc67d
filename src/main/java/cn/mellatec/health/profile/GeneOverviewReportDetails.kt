/*
 * Passes the whole report unchanged to the report details view.
 */
package cn.mellatec.health.profile

import androidx.compose.runtime.Composable

import cn.mellatec.health.ai.GeneReportData

@Composable
fun GeneOverviewReportDetails(data: GeneReportData) { GeneReportDetailsView(data) }
