/*
 * Renders one chat message as a Compose bubble inside a row, styling it by whether its role is
 * "user" and placing actions around and inside it. Reply messages that are text only get a copy
 * button before the bubble. They also get one export button for each known entry in
 * documentCapabilities, each of which calls exportChatDocument. A message with an image shows it
 * through the given Coil ImageLoader, with a download button that calls downloadChatImage over the
 * shared OkHttpClient. All download and export buttons in one bubble share a single transferring
 * flag, so only one transfer runs at a time, and a failed transfer shows a short toast; user
 * bubbles can get an edit button after them when onEditUser is supplied.
 */
package ir.ralviren.chat.ui.chat

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.request.ImageRequest
import ir.ralviren.chat.R
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/**
 * imageLoader and okHttpClient have no defaults and serve only the image display and the
 * transfers; onEditUser defaults to null, which hides the edit button.
 */
@Composable
fun ChatMessageBubble(
    message: ChatMessage,
    modifier: Modifier = Modifier,
    imageLoader: ImageLoader,
    okHttpClient: OkHttpClient,
    onEditUser: (() -> Unit)? = null,
) {
    // Any role other than exactly "user" is laid out as a reply, and the copy button, centred row,
    // shadow and document exports all depend on this flag.
    val isUser = message.role == "user"
    val bubbleColor = if (isUser) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface
    // These are fractions of the row width for the bubble: a user bubble takes 88 percent, so on a
    // 400dp row it is 352dp wide, while a reply takes 96 percent, which is 384dp.
    val maxWidth = if (isUser) 0.88f else 0.96f

    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Once a copy happens this stays true for as long as the bubble remains in composition,
    // because nothing here sets it back; it switches the icon's description and tint.
    var copied by remember { mutableStateOf(false) }
    // One flag per bubble guards the image download and all three exports together, so starting
    // any one of them disables every transfer button in the same bubble until it finishes.
    var transferring by remember { mutableStateOf(false) }
    // A blank URL is treated the same as no URL, so later checks only need a null test; the
    // resolved form is the one that gets displayed.
    val imageUrl = message.imageUrl?.takeIf { it.isNotBlank() }
    val resolvedImageUrl = imageUrl?.let { resolveChatImageUrl(it) }

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = if (isUser) Arrangement.Start else Arrangement.Center,
        verticalAlignment = Alignment.Bottom,
    ) {
        // The copy button appears only for reply bubbles without an image, and it copies the raw
        // content string.
        if (!isUser && imageUrl == null) {
            IconButton(
                onClick = {
                    clipboard.setText(AnnotatedString(message.content))
                    copied = true
                },
                modifier = Modifier.padding(end = 2.dp),
            ) {
                Icon(
                    imageVector = Icons.Default.ContentCopy,
                    contentDescription = stringResource(
                        if (copied) R.string.ralviren_copied else R.string.ralviren_copy_reply,
                    ),
                    tint = if (copied) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                )
            }
        }
        Surface(
            modifier = Modifier
                .fillMaxWidth(maxWidth)
                .padding(vertical = 4.dp),
            shape = RoundedCornerShape(
                topStart = 16.dp,
                topEnd = 16.dp,
                bottomEnd = if (isUser) 16.dp else 4.dp,
                bottomStart = if (isUser) 4.dp else 16.dp,
            ),
            color = bubbleColor,
            shadowElevation = if (isUser) 0.dp else 1.dp,
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            ) {
                // The image block is drawn only when the raw URL is non-blank and resolving it
                // also produced a non-null value.
                if (!imageUrl.isNullOrBlank() && resolvedImageUrl != null) {
                    Text(
                        text = stringResource(R.string.ralviren_image_generated),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(bottom = 6.dp),
                    )

                    AsyncImage(
                        model = ImageRequest.Builder(context)
                            .data(resolvedImageUrl)
                            .crossfade(true)
                            .build(),
                        contentDescription = if (message.content.isBlank()) {
                            stringResource(R.string.ralviren_image_generated)
                        } else {
                            message.content
                        },
                        imageLoader = imageLoader,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 320.dp)
                            .clip(RoundedCornerShape(12.dp)),
                        contentScale = ContentScale.Fit,
                    )
                    OutlinedButton(
                        onClick = {
                            if (transferring) return@OutlinedButton
                            transferring = true
                            scope.launch {
                                // The download is given the raw imageUrl, not resolvedImageUrl,
                                // which is used only for display.
                                val ok = downloadChatImage(
                                    context = context,
                                    okHttpClient = okHttpClient,
                                    imageUrl = imageUrl,
                                )
                                if (!ok) {
                                    Toast.makeText(
                                        context,
                                        context.getString(R.string.ralviren_image_download_failed),
                                        Toast.LENGTH_SHORT,
                                    ).show()
                                }
                                // The flag is cleared once the call returns, whether or not it
                                // succeeded, which re-enables every transfer button in this
                                // bubble.
                                transferring = false
                            }
                        },
                        modifier = Modifier.padding(top = 8.dp),
                        enabled = !transferring,
                    ) {
                        Icon(imageVector = Icons.Default.Download, contentDescription = null)
                        Text(text = stringResource(R.string.ralviren_image_download))
                    }
                }
                // The text is shown below any image, with 8dp of top spacing only when an image
                // URL exists.
                if (!message.content.isNullOrBlank()) {
                    Text(
                        text = message.content,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier.padding(top = if (imageUrl != null) 8.dp else 0.dp),
                    )
                }
                // Exports are offered only on reply bubbles that have no image and list at least
                // one capability, and each recognised key adds one button. For example,
                // ["create_pdf", "create_landing"] gives a PDF button and an HTML button, while a
                // list holding only unknown keys leaves an empty padded row.
                if (!isUser && imageUrl == null && message.documentCapabilities.isNotEmpty()) {
                    Row(
                        modifier = Modifier.padding(top = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // "create_pdf" exports the message content as "pdf" under the title
                        // "ralviren-export".
                        if (message.documentCapabilities.contains("create_pdf")) {
                            OutlinedButton(
                                onClick = {
                                    if (transferring) return@OutlinedButton
                                    transferring = true
                                    scope.launch {
                                        // The export sends the message text itself rather than a
                                        // file reference, and the result comes back as a plain
                                        // success flag.
                                        val ok = exportChatDocument(
                                            context = context,
                                            client = okHttpClient,
                                            format = "pdf",
                                            content = message.content,
                                            filename = "ralviren-export",
                                        )
                                        if (!ok) {
                                            // Unlike the image path, export failures show fixed
                                            // literal text instead of a string resource.
                                            Toast.makeText(
                                                context,
                                                "دانلود PDF ناموفق بود",
                                                Toast.LENGTH_SHORT,
                                            ).show()
                                        }
                                        transferring = false
                                    }
                                },
                                enabled = !transferring,
                            ) {
                                Icon(imageVector = Icons.Default.Download, contentDescription = null)
                                Text(text = "دانلود PDF")
                            }
                        }
                        // The Word button exports with format "doc" under the same
                        // "ralviren-export" title as the PDF button.
                        if (message.documentCapabilities.contains("create_word")) {
                            OutlinedButton(
                                onClick = {
                                    if (transferring) return@OutlinedButton
                                    transferring = true
                                    scope.launch {
                                        val ok = exportChatDocument(
                                            context = context,
                                            client = okHttpClient,
                                            format = "doc",
                                            content = message.content,
                                            filename = "ralviren-export",
                                        )
                                        if (!ok) {
                                            Toast.makeText(
                                                context,
                                                "دانلود Word ناموفق بود",
                                                Toast.LENGTH_SHORT,
                                            ).show()
                                        }
                                        transferring = false
                                    }
                                },
                                enabled = !transferring,
                            ) {
                                Icon(imageVector = Icons.Default.Download, contentDescription = null)
                                Text(text = "دانلود Word")
                            }
                        }
                        // "create_landing" exports as "html" and uses the title "landing" instead
                        // of "ralviren-export".
                        if (message.documentCapabilities.contains("create_landing")) {
                            OutlinedButton(
                                onClick = {
                                    if (transferring) return@OutlinedButton
                                    transferring = true
                                    scope.launch {
                                        val ok = exportChatDocument(
                                            context = context,
                                            client = okHttpClient,
                                            format = "html",
                                            content = message.content,
                                            filename = "landing",
                                        )
                                        if (!ok) {
                                            Toast.makeText(
                                                context,
                                                "دانلود HTML ناموفق بود",
                                                Toast.LENGTH_SHORT,
                                            ).show()
                                        }
                                        transferring = false
                                    }
                                },
                                enabled = !transferring,
                            ) {
                                Icon(imageVector = Icons.Default.Download, contentDescription = null)
                                Text(text = "دانلود HTML")
                            }
                        }
                    }
                }
            }
        }
        // The edit action appears only on user bubbles, only when a callback was passed, and it
        // sits after the bubble in the row.
        if (isUser && onEditUser != null) {
            IconButton(onClick = onEditUser) {
                Icon(
                    imageVector = Icons.Default.Edit,
                    contentDescription = stringResource(R.string.ralviren_edit_message),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
