/*
 * Drives a first launch under Robolectric: MainActivity starts without consent or onboarding, the
 * test waits for an anonymous session token in Prefs, then checks the consent screen, its policy
 * sheet, the warning on declining and the step into onboarding once consent is given.
 */
package cn.mellatec.health

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso
import cn.mellatec.health.data.Prefs
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FreshInstallTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** A fresh install opens an anonymous session at the stand-in and holds the consent screen
     *  (policy in a sheet, declining only warns) until consent, which leads on to onboarding. */
    @Test
    fun consentLeadsToOnboarding() {
        launchApp(consented = false, onboarded = false).use {
            // The consent screen is only checked once a JWT is stored, which needs a round trip to
            // the server Stub points at; each poll idles Compose first, for up to 20 seconds.
            compose.waitUntil(20_000) { compose.waitForIdle(); Prefs.string("tg.auth.jwt") != null }
            compose.onNodeWithText("使用前请了解").assertIsDisplayed()

            compose.onNodeWithText("查看完整《隐私政策与免责声明》").performClick()
            compose.onNodeWithText("隐私政策与免责声明").assertIsDisplayed()
            Espresso.pressBack()
            // Settling lets the sheet's dismissal finish before its title is counted.
            compose.settle()
            // A count of zero shows that back closed the sheet rather than leaving its title on
            // screen.
            compose.onAllNodesWithText("隐私政策与免责声明").assertCountEquals(0)

            compose.onNodeWithText("不同意").performClick()
            compose.onNodeWithText("不同意将无法使用本应用").assertIsDisplayed()
            // Declining only warns: the consent version must stay 0.
            assertEquals(0, AppState.consentVersion)

            compose.onNodeWithText("同意并继续").performClick()
            compose.settle()
            compose.onNodeWithText("你好，我是小真").assertIsDisplayed()
            // Consent is stored as version 1 under tg.consent.version, the same value launchApp
            // passes to AppState.setConsent for a returning user.
            assertEquals(1, Prefs.int("tg.consent.version"))
        }
    }
}
