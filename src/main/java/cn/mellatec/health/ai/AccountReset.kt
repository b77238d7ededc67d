/*
 * Erases the user's account: the server account is deleted first, then local data, then the stored
 * consent version. The wipe clears the Store tables, a list of preference keys, scheduled
 * notifications and three other stores, marks the reset done, and finishes by signing in
 * anonymously again.
 */
package cn.mellatec.health.ai

import cn.mellatec.health.data.Prefs
import cn.mellatec.health.data.Store
import cn.mellatec.health.notify.LocalNotify

object AccountReset {
    const val consentKey = "tg.consent.version"

    /** 先删除服务端账号，再清空本机数据与同意记录。 */
    suspend fun deleteAccount(db: Store = Store.shared) {
        // If this throws, nothing local is wiped and consent is kept.
        Auth.deleteServerAccount()
        wipe(db)
        Prefs.remove(consentKey)
    }

    suspend fun wipe(db: Store = Store.shared) {
        // 清 Store 表 + 业务 prefs 键
        db.wipeAll()
        // Removing tg.server.url sends AIConfig back to its default server.
        listOf(
            "tg.fit.screened",
            "",
            "tg.health.asked",
            "tg.sb.access",
            "tg.sb.refresh",
            "",
            "tg.server.url",
            "tg.auth.token",
            "tg.onboarded",
            "tg.topic.snoozeDay",
            "tg.profile.ctx",
        ).forEach { Prefs.remove(it) }

        Prefs.setBool("tg.reset.done", true)

        LocalNotify.cancelAll()

        GeneReportStore.clear()
        HealthGuidanceStore.reset()
        AssessStore.reset()

        // 本机数据已清空，重新匿名登录
        Auth.resetAndReanon()
    }
}
