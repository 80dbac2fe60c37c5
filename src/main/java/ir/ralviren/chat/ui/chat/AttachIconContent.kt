/*
 * Builds the attach button's icon as a deferred composable lambda, so the caller decides where it
 * is composed; the enabled flag changes only the tint.
 */
package ir.ralviren.chat.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ir.ralviren.chat.R

internal fun AttachIconContent(
    fileAttachEnabled: Boolean,
): @Composable () -> Unit = {
    Icon(
        Icons.Default.Add,
        contentDescription = stringResource(R.string.ralviren_attach_file),
        tint =
            if (fileAttachEnabled) {
                MaterialTheme.colorScheme.onSurface
            } else {
                // When file attaching is disabled, the icon stays visible but uses
                // onSurfaceVariant at 40% alpha.
                MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)
            },
    )
}
