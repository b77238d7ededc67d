/*
 * Deletes the account through AccountReset, then clears consent and returns the app to onboarding
 * on the today tab, reporting progress and errors through the two states passed in.
 */
package cn.mellatec.health.profile

import androidx.compose.runtime.MutableState

import cn.mellatec.health.AppState
import cn.mellatec.health.ai.AccountReset

/** 删除账号 → 回到引导。 */
internal suspend fun deleteAccountAndReset(deleting: MutableState<Boolean>, deleteError: MutableState<String?>) {
    deleting.value = true
    try {
        AccountReset.deleteAccount()
        AppState.setConsent(0)
        AppState.stage = AppState.Stage.onboarding
        AppState.tab = AppState.Tab.today
    } catch (e: kotlinx.coroutines.CancellationException) {
        // Cancellation is rethrown so the coroutine still stops; the generic catch below would
        // otherwise swallow it.
        throw e
    } catch (e: Exception) {
        deleteError.value = e.message
    }
    deleting.value = false
}
