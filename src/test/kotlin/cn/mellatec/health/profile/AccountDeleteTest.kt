/*
 * Runs a full account deletion against Stub. A named, saved profile and a stored gene report
 * exist, and deletion is confirmed from the basic-profile page. The test waits for the consent
 * screen, then checks that the old token is refused, the local data is gone, consent and stage are
 * reset, and the stored token has changed.
 */
package cn.mellatec.health.profile

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import cn.mellatec.health.AppState
import cn.mellatec.health.Stub
import cn.mellatec.health.ai.GeneReportData
import cn.mellatec.health.ai.GeneReportStore
import cn.mellatec.health.ai.Http
import cn.mellatec.health.data.PersonalProfile
import cn.mellatec.health.data.Prefs
import cn.mellatec.health.data.Store
import cn.mellatec.health.launchApp
import cn.mellatec.health.settle
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountDeleteTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun deletingTheAccountWipesEverythingAndReturnsToConsent() {
        launchApp()
        compose.settle()
        compose.waitUntil(20_000) { Prefs.string("tg.auth.jwt") != null }
        // Kept so the server can be probed with it afterwards, and so it can be compared with
        // whatever token is stored after the wipe.
        val token = Prefs.string("tg.auth.jwt")!!
        PersonalProfile.fetchOrCreate(Store.shared).displayName = "小李"
        // Saved so the wipe has to clear persisted data, not just the in-memory store.
        Store.shared.save()
        GeneReportStore.saveStructured(GeneReportData(GeneReportData.Meta(name = "李伟")))

        compose.tap("健康档案")
        compose.tap(" 基础画像")
        compose.tap("删除账号与全部数据")
        compose.tap("删除")
        compose.waitFor("同意并继续")

        // the stand-in revoked the old session: it answers that token with 401 now
        val probe = Request.Builder().url("${Stub.url}/gene-source/guidance/config").header("Authorization", "Bearer $token").build()
        assertEquals(401, Http.clientWith(15).newCall(probe).execute().use { it.code })
        assertTrue(Store.shared.personals.isEmpty())
        assertNull(GeneReportStore.loadStructured())
        assertEquals(0, AppState.consentVersion)
        assertEquals(AppState.Stage.onboarding, AppState.stage)
        // Passes whether the app now holds a new token or none at all.
        assertNotEquals(token, Prefs.string("tg.auth.jwt"))
    }
}
