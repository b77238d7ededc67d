package cn.mellatec.health

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import java.awt.Font

/**
 * Starts MainActivity as a phone starts it, with the app pointed at the stand-in server (or, with
 * [up] false, at a port where nothing answers). A returning user has consent and onboarding done.
 */
fun launchApp(consented: Boolean = true, onboarded: Boolean = true, up: Boolean = true): ActivityScenario<MainActivity> {
    Stub.point(up)
    if (consented) AppState.setConsent(1)
    if (onboarded) AppState.finishOnboarding()
    return ActivityScenario.launch(MainActivity::class.java)
}

/** Lets animations, recomposition and main-thread work settle. */
fun ComposeTestRule.settle() {
    repeat(10) { waitForIdle(); Thread.sleep(50) }
}

/** Noto Sans CJK SC from Robolectric's native-runtime jar (its fonts load on every machine), for
 *  drawing test photos with java.awt, which needs no native graphics. */
fun notoSansCjk(): Font = Font.createFonts(Stub::class.java.classLoader.getResourceAsStream("fonts/NotoSansCJK-Regular.ttc"))
    .first { it.fontName.contains("CJK SC") }
