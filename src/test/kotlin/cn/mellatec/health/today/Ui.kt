package cn.mellatec.health.today

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import cn.mellatec.health.settle

// Helpers for the Today and Chat tab tests. A text is taken at its last match: the record sheet
// and the tab bar lie above the screens.

fun ComposeTestRule.tap(text: String) {
    onAllNodesWithText(text).onLast().apply { runCatching { performScrollTo() } }.performClick()
    settle()
}

fun ComposeTestRule.waitText(text: String) =
    waitUntil(20_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.shows(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

/** Types into the last text field on screen (the record sheet's, or the chat bar's). */
fun ComposeTestRule.type(text: String) {
    onAllNodes(hasSetTextAction()).onLast().performTextInput(text)
    settle()
}

/** The record sheet's send button, its last clickable node. */
fun ComposeTestRule.sendSheet() {
    onAllNodes(hasClickAction()).onLast().performClick()
    settle()
}

/** The round button just right of a bar's field: the Today bar's mic, the chat bar's send. */
fun ComposeTestRule.tapRightOf(field: Rect) {
    val id = onAllNodes(hasClickAction()).fetchSemanticsNodes()
        .filter { it.boundsInRoot.left >= field.right && it.boundsInRoot.top < field.bottom && it.boundsInRoot.bottom > field.top }
        .minBy { it.boundsInRoot.left }.id
    onNode(SemanticsMatcher("right of the field") { it.id == id }).performClick()
    settle()
}
