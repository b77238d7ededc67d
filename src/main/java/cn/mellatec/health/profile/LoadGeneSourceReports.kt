/*
 * Fetches one subject's reports using the access grant, then marks that subject as selected and
 * stores the reports.
 */
package cn.mellatec.health.profile

import androidx.compose.runtime.MutableState
import cn.mellatec.health.ai.GeneSourceReport
import cn.mellatec.health.ai.GeneSourceService
import cn.mellatec.health.ai.GeneSourceSubject

internal suspend fun loadGeneSourceReports(
    grant: String,
    subject: GeneSourceSubject,
    selected: MutableState<GeneSourceSubject?>,
    reports: MutableState<List<GeneSourceReport>>
) {
    val output = GeneSourceService.reports(grant, subject.id)
    // Written only after the fetch returns, so a throwing call leaves the earlier selection
    // untouched.
    selected.value = subject
    reports.value = output
}
