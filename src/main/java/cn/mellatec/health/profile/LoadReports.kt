/*
 * Fetches one subject's reports through GeneSourceService using the grant token and subject id,
 * then replaces the shared list; if the call throws, the list keeps its old value.
 */
package cn.mellatec.health.profile

import androidx.compose.runtime.MutableState
import cn.mellatec.health.ai.GeneSourceReport
import cn.mellatec.health.ai.GeneSourceService
import cn.mellatec.health.ai.GeneSourceSubject

internal suspend fun loadReports(
    grant: String,
    subject: GeneSourceSubject,
    reports: MutableState<List<GeneSourceReport>>,
) {
    reports.value = GeneSourceService.reports(grant, subject.id)
}
