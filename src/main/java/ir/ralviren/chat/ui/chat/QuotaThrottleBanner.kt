/*
 * Shows a full-width banner with the throttle's message and a live countdown to its retryAt time.
 * The remaining seconds are held in state keyed on retryAt. A new retryAt therefore both reseeds
 * the count and restarts the countdown effect. Each tick re-derives the value from the clock
 * instead of subtracting one, and onExpired runs when it reaches zero.
 */
package ir.ralviren.chat.ui.chat

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.ralviren.chat.data.chat.QuotaThrottleState
import java.time.Instant
import kotlinx.coroutines.delay

@Composable
fun QuotaThrottleBanner(
    throttle: QuotaThrottleState,
    onExpired: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val retryAtKey = throttle.retryAt
    // An unparseable or past retryAt seeds 0, so the loop body never runs and onExpired fires
    // straight away.
    val secondsLeft = remember(retryAtKey) { mutableIntStateOf(remainingSeconds(throttle.retryAt)) }

    // Counts down once per second and notifies when the throttle window has passed.
    LaunchedEffect(retryAtKey) {
        while (secondsLeft.intValue > 0) {
            delay(1000)
            // Reading the wall clock each time keeps the count from drifting when a delay runs
            // longer than a second.
            secondsLeft.intValue = remainingSeconds(throttle.retryAt)
        }
        // A changed retryAt or leaving composition cancels the effect first, so a superseded
        // window does not reach this call.
        onExpired()
    }

    Surface(
        modifier = modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.tertiaryContainer,
        tonalElevation = 1.dp,
    ) {
        val text = buildString {
            append(throttle.message)
            append("\nآزاد شدن تا ")
            append(formatRemaining(secondsLeft.intValue))
        }
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onTertiaryContainer,
        )
    }
}

/**
 * Any failure to parse retryAt as an ISO-8601 instant gives 0, which ends the throttle. For
 * example, 1500 ms left gives (1500 + 999) / 1000 = 2.
 */
private fun remainingSeconds(retryAt: String): Int {
    return try {
        val end = Instant.parse(retryAt).toEpochMilli()
        val now = System.currentTimeMillis()
        // Rounded up, so a part second left still counts and the loop does not end early.
        ((end - now + 999) / 1000).toInt().coerceAtLeast(0)
    } catch (_: Exception) {
        0
    }
}

/**
 * An hour or more shows hours and minutes, under an hour shows minutes and seconds, otherwise
 * seconds alone. For example, 3725 shows 1 hour and 2 minutes and drops the 5 seconds.
 */
private fun formatRemaining(totalSeconds: Int): String {
    if (totalSeconds <= 0) {
        return "هم‌اکنون"
    }
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    return buildString {
        if (hours > 0) {
            append("$hours ساعت و $minutes دقیقه")
        } else if (minutes > 0) {
            append("$minutes دقیقه و $seconds ثانیه")
        } else {
            append("$seconds ثانیه")
        }
    }
}
