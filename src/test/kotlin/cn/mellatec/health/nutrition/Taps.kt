package cn.mellatec.health.nutrition

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import cn.mellatec.health.settle

// Steps for the UI tests of nutrition and prevention. The tabs stay composed under a pushed
// screen, and a sheet's window comes after the screen, so the last match is the one in front.

private fun SemanticsNodeInteractionCollection.fromEnd(n: Int): SemanticsNodeInteraction = get(fetchSemanticsNodes().size - n)

/** Taps the [fromEnd]-th node from the front that shows [text]: scrolled into view, then clicked
 *  through its own click action (a row scrolled to the bottom edge would lie under the tab bar). */
internal fun ComposeTestRule.tapText(text: String, fromEnd: Int = 1) {
    val node = onAllNodesWithText(text).fromEnd(fromEnd)
    runCatching { node.performScrollTo() }   // a node outside a scrolling column has nothing to scroll
    if (SemanticsActions.OnClick in node.fetchSemanticsNode().config) node.performSemanticsAction(SemanticsActions.OnClick)
    else node.performClick()
    settle()
}

/** Types into the [fromEnd]-th text field from the front, replacing what it holds. */
internal fun ComposeTestRule.type(text: String, fromEnd: Int = 1) {
    onAllNodes(hasSetTextAction()).fromEnd(fromEnd).performTextReplacement(text)
    settle()
}

internal fun ComposeTestRule.shows(text: String, substring: Boolean = false): Boolean =
    onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
