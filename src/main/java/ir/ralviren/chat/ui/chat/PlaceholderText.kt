/*
 * Returns the input field's placeholder as a composable lambda, choosing the string resource from
 * the requested output kind.
 */
package ir.ralviren.chat.ui.chat

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ir.ralviren.chat.R
import ir.ralviren.chat.domain.chat.OutputKind

internal fun PlaceholderText(
    outputKind: OutputKind,
): @Composable () -> Unit = {
    Text(
        text =
            if (outputKind == OutputKind.IMAGE) {
                // Only IMAGE gets the image prompt; every other kind falls back to the chat
                // placeholder.
                stringResource(R.string.ralviren_image_placeholder)
            } else {
                stringResource(R.string.ralviren_chat_placeholder)
            },
        style = MaterialTheme.typography.bodyMedium,
    )
}
