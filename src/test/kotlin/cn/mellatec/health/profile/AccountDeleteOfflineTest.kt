/*
 * Confirms account deletion from the archive's basic-profile page while Stub is down, then expects
 * the network-error text, the profile name unchanged, consent version still 1 and the delete entry
 * still on screen.
 */
package cn.mellatec.health.profile

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import cn.mellatec.health.AppState
import cn.mellatec.health.Stub
import cn.mellatec.health.data.PersonalProfile
import cn.mellatec.health.data.Prefs
import cn.mellatec.health.data.Store
import cn.mellatec.health.launchApp
import cn.mellatec.health.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountDeleteOfflineTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun whenTheServerCannotBeReachedNothingIsWiped() {
        launchApp()
        compose.settle()
        // The session token has to exist before Stub goes down, so the failure comes from the
        // unreachable server rather than from a missing session.
        compose.waitUntil(20_000) { Prefs.string("tg.auth.jwt") != null }
        PersonalProfile.fetchOrCreate(Store.shared).displayName = "小李"
        Stub.point(up = false)

        compose.tap("健康档案")
        compose.tap(" 基础画像")
        compose.tap("删除账号与全部数据")
        compose.tap("删除")
        compose.waitFor("删除失败")

        assertTrue(compose.onScreen("删除失败，请检查网络后重试。"))
        assertEquals("小李", Store.shared.personals.single().displayName)
        // A completed deletion resets this to 0, as the online deletion test checks.
        assertEquals(1, AppState.consentVersion)
        assertTrue(compose.onScreen("删除账号与全部数据"))
    }
}
