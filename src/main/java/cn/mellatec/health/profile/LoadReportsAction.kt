/*
 * Bundles what loadOrgReports needs so a caller can run it with one suspend call. The three
 * MutableState fields are written only through the setter lambdas handed to the loader.
 */
package cn.mellatec.health.profile

import androidx.compose.runtime.MutableState

import cn.mellatec.health.ai.CheckupSourceOrganization
import cn.mellatec.health.ai.CheckupSourceReport

/** Loads the reports of the given organization using [grant]. */
internal class LoadReportsAction(
    private val grant: String,
    private val org: CheckupSourceOrganization,
    private val trimmedName: String,
    private val progressState: MutableState<String>,
    private val reportsState: MutableState<List<CheckupSourceReport>?>,
    private val organizationState: MutableState<CheckupSourceOrganization?>
) {
    suspend operator fun invoke() {
        // Each lambda assigns to .value, so composables that read these states recompose whenever
        // the loader reports progress, reports or an organization.
        loadOrgReports(
            grant = grant,
            organization = org,
            name = trimmedName,
            setProgress = { progressState.value = it },
            setReports = { reportsState.value = it },
            setOrganization = { organizationState.value = it }
        )
    }
}
