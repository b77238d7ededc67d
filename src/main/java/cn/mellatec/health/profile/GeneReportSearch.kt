/*
 * Passes the whole report unchanged to the search view.
 */
package cn.mellatec.health.profile

import androidx.compose.runtime.Composable

import cn.mellatec.health.ai.GeneReportData

@Composable
fun GeneReportSearch(data: GeneReportData) { GeneSearchView(data) }
