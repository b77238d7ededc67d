/*
 * Replaces the subject list with the one fetched for the grant; if the fetch throws, the old list
 * stays.
 */
package cn.mellatec.health.profile

import androidx.compose.runtime.MutableState
import cn.mellatec.health.ai.GeneSourceService
import cn.mellatec.health.ai.GeneSourceSubject

internal suspend fun loadGeneSourceSubjects(
    grant: String,
    subjects: MutableState<List<GeneSourceSubject>>
) {
    subjects.value = GeneSourceService.subjects(grant)
}
