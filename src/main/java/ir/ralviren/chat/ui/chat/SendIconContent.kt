package ir.ralviren.chat.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import ir.ralviren.chat.R

/**
 * While loading, the icon becomes Close but keeps the send description. Only the Send arrow is
 * mirrored. The tint is dimmed when loading, when sending is blocked, or when the input is empty or
 * only whitespace.
 */
internal fun SendIconContent(
    loading: Boolean,
    input: String,
    blocked: Boolean,
): @Composable () -> Unit = {
    Icon(
        imageVector = if (loading) Icons.Default.Close else Icons.Default.Send,
        contentDescription = stringResource(R.string.ralviren_send),
        modifier = if (!loading)Modifier.graphicsLayer(FlipGraphicsLayer) else Modifier,
        tint =
            if (loading || blocked || input.isBlank()) {
                MaterialTheme.colorScheme.onSurfaceVariant
            } else {
                MaterialTheme.colorScheme.onPrimary
            },
    )
}
