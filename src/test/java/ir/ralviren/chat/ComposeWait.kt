package ir.ralviren.chat

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick

/** True once some node shows [text] (substring match), merged tree. */
fun ComposeTestRule.onAllNodesWithTextExists(text: String): Boolean =
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

/** Waits until some node shows [text] (substring match); answers come on OkHttp threads. */
fun ComposeTestRule.awaitText(text: String) = waitUntil(20_000) { onAllNodesWithTextExists(text) }

/** Opens the shell's bottom bar destination with this word. */
fun ComposeTestRule.openDestination(label: String) {
    onNode(hasText(label) and hasClickAction()).performClick()
}
