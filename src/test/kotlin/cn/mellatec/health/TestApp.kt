package cn.mellatec.health

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario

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
