/*
 * Shows a card of thinking steps that appear one after another. A coroutine effect moves an index
 * forward after each step's dwell time, and the column draws the steps up to that index. Earlier
 * steps are shown completed, with a check mark and struck-through text, while the newest shows a
 * small spinner. The index is tied to the joined step ids, so a list with different ids starts
 * again from the first step.
 */
package ir.ralviren.chat.ui.chat

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun ChatThinkingIndicator(
    steps: List<ThinkingStep>,
    modifier: Modifier = Modifier,
) {
    val orderedSteps = steps.ifEmpty { ThinkingSteps.build(emptyList(), false) }
    // Only ids make up the key, for example "a|b" for ids a and b. A list with the same ids but
    // new labels or dwell times keeps the running sequence.
    val stepsKey = orderedSteps.joinToString("|") { it.id }
    val visibleIndex = remember(stepsKey) { mutableIntStateOf(0) }
    // Reveal the steps one by one, each staying current for at least 400 ms.
    LaunchedEffect(stepsKey) {
        visibleIndex.intValue = 0
        // With zero or one step there is nothing to advance, so the single step stays current with
        // its spinner.
        if (orderedSteps.size <= 1) return@LaunchedEffect
        // The loop stops before the last index, so the final step is never marked completed. For
        // dwells of 100 and 600 ms, the second step appears at 400 ms and the third at 1000 ms.
        for (index in 0 until orderedSteps.lastIndex) {
            delay(orderedSteps[index].dwellMs.coerceAtLeast(400L))
            visibleIndex.intValue = index + 1
        }
    }
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 8.dp),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 2.dp,
        shadowElevation = 1.dp,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // This shows every completed step plus the current one, which is the only one without
            // the check mark.
            orderedSteps.take(visibleIndex.intValue + 1).forEachIndexed { index, step ->
                val completed = index < visibleIndex.intValue
                AnimatedVisibility(visible = true) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        if (completed) {
                            Text("✓", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
                        } else {
                            CircularProgressIndicator(
                                modifier = Modifier.size(14.dp),
                                strokeWidth = 2.dp,
                            )
                        }
                        Text(
                            step.label,
                            color = if (completed) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.bodySmall,
                            textDecoration = if (completed) TextDecoration.LineThrough else null,
                        )
                    }
                }
            }
        }
    }
}
