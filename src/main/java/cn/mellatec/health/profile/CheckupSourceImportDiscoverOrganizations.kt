/*
 * Forwards a grant, the trimmed name and the discovery states to discover, so callers can start an
 * organization lookup with the grant as the first argument.
 */
package cn.mellatec.health.profile

import androidx.compose.runtime.MutableState

import cn.mellatec.health.ai.CheckupSourceOrganization
import cn.mellatec.health.ai.CheckupSourceReport

suspend fun discoverCheckupSourceOrganizations(
    grant: String,
    trimmedName: String,
    progress: MutableState<String>,
    search: MutableState<String>,
    organizations: MutableState<List<CheckupSourceOrganization>?>,
    reports: MutableState<List<CheckupSourceReport>?>,
    organization: MutableState<CheckupSourceOrganization?>,
) {
    // discover takes the grant last, so its argument order differs from this function's own
    // parameters.
    discover(
        trimmedName,
        progress,
        search,
        organizations,
        reports,
        organization,
        grant,
    )
}
