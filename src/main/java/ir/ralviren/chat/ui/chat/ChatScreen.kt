/*
 * Renders one chat conversation as a Compose screen driven by the state that ChatViewModel
 * exposes. The collected state feeds a scrolling message list, an error or quota banner and an
 * input bar, and each user action goes back to the view model through callbacks. The draft text is
 * local UI state, which the view model can overwrite through the onPrefill and onResult callbacks.
 * A system file picker reads the chosen URI with AttachmentReader and passes the result, or an
 * error message, to the view model.
 */
package ir.ralviren.chat.ui.chat

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import ir.ralviren.chat.domain.chat.OutputKind
import ir.ralviren.chat.ui.util.AttachmentReader
import okhttp3.OkHttpClient

/**
 * activeChatId is read only when a message is sent; the message list itself comes entirely from
 * vm.state.
 */
@Composable
fun ChatScreen(
    vm: ChatViewModel,
    activeChatId: String,
    imageLoader: ImageLoader,
    okHttpClient: OkHttpClient,
) {
    val state by vm.state.collectAsState()
    // Plain remember keeps the draft only while this composition lives. It is cleared after a send
    // and replaced by the edit and improve callbacks.
    var input by remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    val context = LocalContext.current
    // GetContent yields a null uri when the picker is dismissed, so cancelling does nothing.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // On success the Result value goes straight to addAttachment. On failure the exception
            // message is reported, with fixed fallback text when the message is null.
            AttachmentReader.read(context, uri).fold(
                onSuccess = vm::addAttachment,
                onFailure = { vm.attachmentError(it.message ?: "خواندن فایل ناموفق بود") },
            )
        }
    }

    val messages = state.messages
    // The last message's content is part of the effect keys, so the list also scrolls when that
    // message changes in place with the count unchanged.
    val lastMessageContent = messages.lastOrNull()?.content
    // Keep the newest message (or the thinking indicator while loading) in view.
    LaunchedEffect(messages.size, state.loading, lastMessageContent) {
        if (state.loading) {
            // While loading, the thinking item sits right after the messages, so its index equals
            // messages.size. For example, with 3 messages the indicator is index 3.
            listState.animateScrollToItem(messages.size.coerceAtLeast(0))
        } else if (messages.isNotEmpty()) {
            listState.animateScrollToItem(messages.lastIndex)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.background),
        ) {
            // The placeholder shows only when there are no messages and nothing is loading. A
            // first request with an empty list shows just the thinking indicator.
            if (messages.isEmpty() && !state.loading) {
                Text(
                    "پیام اول را بنویسید…",
                    modifier = Modifier.align(Alignment.Center),
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                LazyColumn(
                    state = listState,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Message ids serve as LazyColumn keys, and Compose requires them to be unique
                    // within the list.
                    items(messages.size, key = { messages[it].id }) { index ->
                        val m = messages[index]
                        // User messages align to the start and all other roles to the end. Start
                        // and End follow the layout direction.
                        val alignment = if (m.role == "user") Alignment.CenterStart else Alignment.CenterEnd
                        Box(Modifier.fillMaxWidth(), contentAlignment = alignment) {
                            ChatMessageBubble(
                                message = m,
                                imageLoader = imageLoader,
                                okHttpClient = okHttpClient,
                                onEditUser = if (m.role == "user" && !state.loading) {
                                    { vm.beginEditUserMessage(m.id, onPrefill = { input = it }) }
                                } else {
                                    null
                                },
                            )
                        }
                    }
                    if (state.loading) {
                        // The constant key must not equal any message id.
                        item(key = "thinking") {
                            ChatThinkingIndicator(
                                ThinkingSteps.build(
                                    state.selectedCapabilities,
                                    state.outputKind == OutputKind.IMAGE,
                                ),
                            )
                        }
                    }
                }
            }
        }

        // The plain error text is hidden while a quota throttle is active, so the banner takes
        // precedence.
        if (state.error != null && state.quotaThrottle == null) {
            Text(
                state.error!!,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                color = MaterialTheme.colorScheme.error,
            )
        }
        // When the banner expires it clears the throttle, which unblocks sending and lets any
        // error text show again.
        state.quotaThrottle?.let { throttle ->
            QuotaThrottleBanner(
                throttle = throttle,
                onExpired = vm::clearQuotaThrottle,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            )
        }

        ChatInputBar(
            modifier = Modifier.imePadding(),
            input = input,
            onInputChange = { input = it },
            loading = state.loading,
            improving = state.improving,
            modelMode = state.modelMode,
            manualModelId = state.manualModelId,
            models = state.models,
            allowedCapabilities = state.allowedCapabilities,
            selectedCapabilities = state.selectedCapabilities,
            attachedFileNames = state.attachments.map { it.name },
            premiumEnabled = state.premiumEnabled,
            fileAttachEnabled = state.allowedCapabilities.contains("analyze_file"),
            infoNotice = state.infoNotice,
            sendBlocked = state.quotaThrottle != null,
            outputKind = state.outputKind,
            imageModeEnabled = state.allowedCapabilities.contains("create_image"),
            onOutputKindChange = vm::setOutputKind,
            onModelModeChange = vm::setModelMode,
            onManualModelChange = vm::setManualModel,
            onToggleCapability = vm::toggleCapability,
            onAttachClick = {
                if (state.allowedCapabilities.contains("analyze_file")) {
                    filePicker.launch("*/*")
                } else {
                    vm.attachmentError("آپلود فایل در پلن فعلی شما فعال نیست.")
                }
            },
            onImproveClick = { vm.improvePrompt(input, onResult = { input = it }) },
            onSend = {
                val text = input.trim()
                if (text.isNotEmpty()) {
                    vm.send(activeChatId, text)
                    input = ""
                }
            },
        )
    }
}
