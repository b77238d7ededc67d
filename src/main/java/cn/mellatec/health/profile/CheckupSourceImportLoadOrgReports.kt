/*
 * Starts a report load for one organization by handing every argument to loadReports, with the
 * grant, name, progress and report callbacks passed through unchanged.
 */
package cn.mellatec.health.profile

import cn.mellatec.health.ai.CheckupSourceOrganization
import cn.mellatec.health.ai.CheckupSourceReport

suspend fun loadOrgReports(
    grant: String,
    organization: CheckupSourceOrganization,
    name: String,
    setProgress: (String) -> Unit,
    setReports: (List<CheckupSourceReport>) -> Unit,
    setOrganization: (CheckupSourceOrganization?) -> Unit,
) {
    // The organization callback goes in wrapped in a lambda that hands its nullable argument
    // straight to setOrganization.
    loadReports(
        grant = grant,
        organization = organization,
        name = name,
        setProgress = setProgress,
        setReports = setReports,
        setOrganization = { setOrganization(it) },
    )
}
