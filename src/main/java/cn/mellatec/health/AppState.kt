/*
 * Holds process-wide Compose state for the root flow: the onboarding-or-main stage, the selected
 * tab, a chat focus and prefill request, and the accepted consent version. Stage and consent are
 * read from Prefs when the object first loads, and finishOnboarding and setConsent write them
 * back.
 */
package cn.mellatec.health

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import cn.mellatec.health.data.Prefs
import cn.mellatec.health.legal.Legal

/**
 * 根流程 + 主 Tab + 聊天预填。
 */
object AppState {
    enum class Stage { onboarding, main }
    enum class Tab { today, chat, profile }

    var stage by mutableStateOf(if (Prefs.bool("tg.onboarded")) Stage.main else Stage.onboarding)
    var tab by mutableStateOf(Tab.today)

    var chatWantsFocus by mutableStateOf(false)
    var chatPrefill: String? by mutableStateOf(null)

    fun finishOnboarding() {
        Prefs.setBool("tg.onboarded", true)
        stage = Stage.main
    }

    // 已同意的使用风险提示版本（0=未同意）。
    var consentVersion by mutableIntStateOf(Prefs.int(Legal.consentKey))

    fun setConsent(v: Int) {
        consentVersion = v
        // Zero means no consent, so the key is removed instead of being stored as 0.
        if (v == 0) Prefs.remove(Legal.consentKey) else Prefs.setInt(Legal.consentKey, v)
    }
}
