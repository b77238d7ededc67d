/*
 * Checks that the manifest routes the Health Connect permissions-rationale intent to
 * PrivacyActivity and nothing else, then launches that activity with the resolved component. The
 * test confirms that the policy title and first section render, and that clicking the only
 * clickable node finishes the activity.
 */
package cn.mellatec.health

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrivacyActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** Health Connect's rationale intent opens PrivacyActivity, which shows the policy and
     *  finishes on back. */
    @Test
    fun showsPolicyAndFinishesOnBack() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        val rationale = Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE").setPackage(app.packageName)
        // single() fails the test if the intent resolves to no activity or to more than one, so
        // exactly one handler must be registered in this package.
        val found = app.packageManager.queryIntentActivities(rationale, 0).single().activityInfo
        // The resolved class must be PrivacyActivity itself, not merely some activity of the app.
        assertEquals(PrivacyActivity::class.java.name, found.name)

        // Health Connect starts the activity it found for the intent.
        ActivityScenario.launch<PrivacyActivity>(rationale.setClassName(found.packageName, found.name)).use { scenario ->
            compose.onNodeWithText("隐私政策与免责声明").assertIsDisplayed()
            // substring = true matches the section heading even when it is part of a longer text
            // node.
            compose.onNodeWithText("一、我们处理哪些信息", substring = true).assertIsDisplayed()
            lateinit var activity: PrivacyActivity
            // The instance is captured so isFinishing can be read after the click.
            scenario.onActivity { activity = it }
            // onNode requires exactly one node with a click action, so adding a second clickable
            // element to the screen would make this line throw.
            compose.onNode(hasClickAction()).performClick()
            assertTrue(activity.isFinishing)
        }
    }
}
