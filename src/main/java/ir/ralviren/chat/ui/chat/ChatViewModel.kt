/*
 * Drives the chat screen by keeping one immutable ChatUiState snapshot in a StateFlow, which every
 * public method rewrites through copy. Plan data from the model-access call (allowed capabilities,
 * premium flag, model list) gates what the user may pick: choosing a model mode, an output kind, a
 * tool or an attachment, and sending. A send first runs local plan checks, then adds the user
 * message to the list at once, calls the send use case, and on success reloads the thread from
 * storage. Chat-list and message loads run in their own coroutines, so callers such as newChat and
 * send do not wait for them.
 */
package ir.ralviren.chat.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ir.ralviren.chat.data.chat.ChatAttachmentPayload
import ir.ralviren.chat.data.chat.ChatRepository
import ir.ralviren.chat.data.chat.ImprovePromptRequest
import ir.ralviren.chat.data.chat.MessageEntity
import ir.ralviren.chat.data.chat.MessageImageCodec
import ir.ralviren.chat.data.chat.ModelAccessApi
import ir.ralviren.chat.data.chat.PromptApi
import ir.ralviren.chat.data.chat.isImageModelId
import ir.ralviren.chat.data.user.UserApi
import ir.ralviren.chat.domain.chat.ChatSendOptions
import ir.ralviren.chat.domain.chat.CreateChatUseCase
import ir.ralviren.chat.domain.chat.LoadChatsUseCase
import ir.ralviren.chat.domain.chat.LoadMessagesUseCase
import ir.ralviren.chat.domain.chat.ModelPickMode
import ir.ralviren.chat.domain.chat.OutputKind
import ir.ralviren.chat.domain.chat.SendMessageUseCase
import ir.ralviren.chat.domain.chat.SyncChatsUseCase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ChatViewModel(
    private val syncChats: SyncChatsUseCase,
    private val loadChats: LoadChatsUseCase,
    private val loadMessages: LoadMessagesUseCase,
    private val sendMessageUseCase: SendMessageUseCase,
    private val createChat: CreateChatUseCase,
    private val chatRepository: ChatRepository,
    private val modelAccessApi: ModelAccessApi,
    private val promptApi: PromptApi,
    private val userApi: UserApi,
) : ViewModel() {
    /**
     * Every update reads the current value and writes back a copy, so fields a method does not
     * name keep whatever the last writer left.
     */
    private val _state = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = _state

    /**
     * Runs in a fixed order: the user id is fetched first because send refuses to run without it,
     * then plan access, then remote sync, then the list reload. An exception from me() or
     * syncChats() stops the later steps and sets a generic error. loadModelAccess catches its own
     * failures. refreshChats launches separately, so its failures never reach this catch. The
     * finally block clears loading on every path.
     */
    fun initialSync() {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            try {
                val me = userApi.me()
                _state.value = _state.value.copy(userId = me.user?.id)
                loadModelAccess()
                syncChats()
                refreshChats()
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = "سینک ناموفق")
            } finally {
                _state.value = _state.value.copy(loading = false)
            }
        }
    }

    fun refreshEntitlements() {
        viewModelScope.launch { loadModelAccess() }
    }

    /**
     * Keeps only enabled models that are not embedding models, and gives kind "image" to any that
     * isImageModelId recognises, so later image checks can trust kind. The whole state write is
     * skipped when the request throws, which leaves the earlier plan data in place.
     */
    private suspend fun loadModelAccess() {
        try {
            val response = modelAccessApi.get()
            val models = response.models
                .filter { it.enabled && it.kind != "embed" }
                .map { dto ->
                    if (isImageModelId(dto.id, dto.kind, dto.label)) dto.copy(kind = "image") else dto
                }
            val allowed = response.allowedCapabilities
            // Premium is downgraded here when the plan lacks it. For example, a stored PREMIUM
            // mode with premiumEnabled false becomes AUTO, while MANUAL or AUTO pass through
            // unchanged.
            val modeAfterAccess =
                if (_state.value.modelMode == ModelPickMode.PREMIUM && !response.premiumEnabled) {
                    ModelPickMode.AUTO
                } else {
                    _state.value.modelMode
                }
            // Drops tools the plan no longer allows. For example, selected [a, b] with allowed [b]
            // becomes [b].
            val selected = _state.value.selectedCapabilities.filter { allowed.contains(it) }
            _state.value = _state.value.copy(
                models = models,
                manualModelId = _state.value.manualModelId ?: models.firstOrNull()?.id,
                allowedCapabilities = allowed,
                planId = response.planId,
                premiumEnabled = response.premiumEnabled,
                modelMode = modeAfterAccess,
                selectedCapabilities = selected,
                infoNotice = if (modeAfterAccess == ModelPickMode.AUTO &&
                    _state.value.modelMode == ModelPickMode.PREMIUM &&
                    !response.premiumEnabled
                ) "حالت Premium در پلن فعلی شما فعال نیست." else _state.value.infoNotice,
            )
        } catch (_: Exception) {
            // Keep the current state when model access can't be loaded.
        }
    }

    fun setOutputKind(kind: OutputKind) {
        // Image output needs the create_image capability. Without it, the error and the notice are
        // both set and outputKind stays as it was.
        if (kind == OutputKind.IMAGE && !_state.value.allowedCapabilities.contains("create_image")) {
            _state.value = _state.value.copy(
                error = "تولید تصویر در پلن فعلی شما فعال نیست.",
                infoNotice = "برای تولید تصویر، پلن را ارتقا دهید.",
            )
            return
        }
        // A manually picked model that can't make images falls back to automatic selection.
        val switchToAuto = kind == OutputKind.IMAGE &&
            _state.value.modelMode == ModelPickMode.MANUAL &&
            _state.value.manualModelId?.let { id ->
                val byId = _state.value.models.find { it.id == id }
                !isImageModelId(id, byId?.kind ?: "chat", byId?.label ?: "")
            } == true
        val nextMode = if (switchToAuto) {
            ModelPickMode.AUTO
        } else {
            _state.value.modelMode
        }
        _state.value = _state.value.copy(
            modelMode = nextMode,
            outputKind = kind,
            error = null,
        )
    }

    fun setModelMode(mode: ModelPickMode) {
        // Only PREMIUM is gated. Any accepted mode also clears the error and the notice.
        if (mode == ModelPickMode.PREMIUM && !_state.value.premiumEnabled) {
            _state.value = _state.value.copy(
                error = "Premium در پلن فعلی شما فعال نیست. اشتراک را ارتقا دهید.",
                infoNotice = "برای استفاده از Premium به پلن حرفه\u200cای نیاز دارید.",
            )
            return
        }
        _state.value = _state.value.copy(modelMode = mode, error = null, infoNotice = null)
    }

    fun clearNotice() {
        _state.value = _state.value.copy(infoNotice = null)
    }

    fun setManualModel(modelId: String) {
        // Picking a model always forces MANUAL mode, even if AUTO or PREMIUM was active.
        _state.value = _state.value.copy(manualModelId = modelId, modelMode = ModelPickMode.MANUAL, error = null)
    }

    fun toggleCapability(id: String) {
        // The plan check runs before the toggle, so a tool that is no longer allowed cannot be
        // turned off here either. loadModelAccess and send handle such leftovers.
        if (!_state.value.allowedCapabilities.contains(id)) {
            _state.value = _state.value.copy(
                error = "ابزار «${ChatCapabilities.label(id)}» در پلن فعلی شما فعال نیست.",
                infoNotice = "برای فعال\u200cسازی ابزارها، پلن را ارتقا دهید.",
            )
            return
        }
        val current = _state.value.selectedCapabilities
        // Toggles membership. For example, selected [x] with id x becomes [] and clears the
        // notice, while id y gives [x, y] and shows hint(y).
        val next = if (current.contains(id)) current - id else current + id
        _state.value = _state.value.copy(
            selectedCapabilities = next,
            error = null,
            infoNotice = if (next.contains(id)) ChatCapabilities.hint(id) else null,
        )
    }

    fun addAttachment(payload: ChatAttachmentPayload) {
        if (!_state.value.allowedCapabilities.contains("analyze_file")) {
            _state.value = _state.value.copy(
                error = "آپلود فایل در پلن فعلی شما فعال نیست.",
                infoNotice = "برای تحلیل فایل، پلن را ارتقا دهید.",
            )
            return
        }
        // Attachments are keyed by name. Adding a file whose name already exists replaces the old
        // one and moves it to the end. For example, [a, b] plus a new a gives [b, a].
        val next = (_state.value.attachments
            .filter { it.name != payload.name }
            .plus(payload))
        _state.value = _state.value.copy(attachments = next, error = null)
    }

    fun removeAttachment(name: String) {
        _state.value = _state.value.copy(
            attachments = _state.value.attachments.filter { it.name != name },
        )
    }

    fun attachmentError(message: String) {
        _state.value = _state.value.copy(error = message)
    }

    fun improvePrompt(text: String, onResult: (String) -> Unit) {
        val trimmed = text.trim()
        // Blank input returns without a request and without touching improving or error.
        if (trimmed.isEmpty()) return
        viewModelScope.launch {
            _state.value = _state.value.copy(improving = true, error = null)
            try {
                val improved = promptApi.improve(ImprovePromptRequest(trimmed)).improved
                // The callback runs on viewModelScope's dispatcher and only for a non-blank
                // suggestion. A blank reply ends quietly with no error.
                if (improved.isNotBlank()) onResult(improved)
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = "پیشنهاد پرامپت ناموفق بود")
            } finally {
                _state.value = _state.value.copy(improving = false)
            }
        }
    }

    /**
     * Replaces the whole chat list with the use case's result, mapped field by field. There is no
     * catch, so a failing load is not turned into state.error.
     */
    fun refreshChats() {
        viewModelScope.launch {
            val loaded = loadChats()
            _state.value = _state.value.copy(
                chats = loaded.map { t ->
                    ChatListItem(
                        id = t.id,
                        title = t.title,
                        preview = t.preview,
                        projectId = t.projectId,
                        pinned = t.pinned,
                        updatedAt = t.updatedAt,
                    )
                },
            )
        }
    }

    fun selectChat(chatId: String) {
        viewModelScope.launch {
            // loading stays true until the messages arrive. With no catch, a failing load leaves
            // loading true.
            _state.value = _state.value.copy(activeChatId = chatId, loading = true)
            val msgs = loadMessages(chatId).map { it.toChatMessage() }
            _state.value = _state.value.copy(messages = msgs, loading = false)
        }
    }

    fun newChat(title: String = "گفتگوی جدید", projectId: String? = null) {
        viewModelScope.launch {
            // refreshChats and selectChat each launch their own coroutine, so the list reload and
            // the message load run concurrently once the chat exists.
            val id = createChat(title, projectId)
            refreshChats()
            selectChat(id)
        }
    }

    /**
     * The local checks run in order, and the first one that fails sets its message and returns
     * before any coroutine starts: user id, premium plan, tools not allowed, attachments without
     * analyze_file, and a tool that needs a file but has none. Only after all of them pass does
     * the request start.
     */
    fun send(chatId: String, text: String) {
        val user = _state.value.userId
        if (user.isNullOrBlank()) {
            _state.value = _state.value.copy(error = "کاربر شناسایی نشد")
            return
        }
        if (_state.value.modelMode == ModelPickMode.PREMIUM && !_state.value.premiumEnabled) {
            _state.value = _state.value.copy(
                error = "Premium نیاز به پلن حرفه\u200cای دارد. اشتراک را ارتقا دهید.",
                infoNotice = "حالت Premium در پلن فعلی شما فعال نیست.",
            )
            return
        }
        val allowed = _state.value.allowedCapabilities.toSet()
        val denied = _state.value.selectedCapabilities.filter { it !in allowed }
        if (denied.isNotEmpty()) {
            _state.value = _state.value.copy(
                error = "ابزارهای غیرمجاز: ${denied.joinToString("، ") { ChatCapabilities.label(it) }}",
            )
            return
        }
        if (_state.value.attachments.isNotEmpty() && "analyze_file" !in allowed) {
            _state.value = _state.value.copy(error = "آپلود فایل در پلن فعلی شما فعال نیست.")
            return
        }
        // Only the first selected tool that needs a file is reported. When there is no label, the
        // fallback text is used.
        val needsUpload = _state.value.selectedCapabilities.firstOrNull { ChatCapabilities.requiresAttachment(it) }
        if (needsUpload != null && _state.value.attachments.isEmpty()) {
            val label = ChatCapabilities.label(needsUpload) ?: "این ابزار"
            _state.value = _state.value.copy(
                error = "ابزار «$label» نیاز به پیوست فایل دارد. اول فایل را ضمیمه کنید.",
            )
            return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            // The optimistic message gets a time-based id. The same id goes to the use case as
            // userMessageId, so the two can be matched.
            val messageId = "u-${System.currentTimeMillis()}"
            val userMsg = ChatMessage(id = messageId, role = "user", content = text)
            _state.value = _state.value.copy(messages = _state.value.messages + userMsg)

            val sendAttachments = _state.value.attachments
            val sendCapabilities = _state.value.selectedCapabilities
            // Document tools are captured before the request, so the reply can be tagged even
            // though the attachments are cleared afterwards.
            val documentCaps = sendCapabilities.filter { it in listOf("create_pdf", "create_word", "create_landing") }

            val options = ChatSendOptions(
                mode = _state.value.modelMode,
                manualModelId = _state.value.manualModelId,
                capabilities = sendCapabilities,
                attachments = sendAttachments,
                outputKind = _state.value.outputKind,
            )
            val result = sendMessageUseCase(
                chatId = chatId,
                userId = user,
                text = text,
                userMessageId = messageId,
                options = options,
            )

            // Quota takes precedence over a plain error. Both failure paths keep the optimistic
            // user message and the attachments. Only success replaces the list with stored
            // messages and clears the attachments.
            if (result.quota != null) {
                _state.value = _state.value.copy(error = result.quota.message, quotaThrottle = result.quota)
            } else if (result.error != null) {
                _state.value = _state.value.copy(error = mapChatError(result.error), quotaThrottle = null)
            } else {
                val allMsgs = loadMessages(chatId).map { it.toChatMessage() }
                val withDocumentTags = if (documentCaps.isNotEmpty() && allMsgs.isNotEmpty()) {
                    // Tags only the last assistant reply without an image. For example, [user,
                    // assistant(image), assistant(text), user] tags index 2. If there is no such
                    // reply, the list is left as it is.
                    val lastIdx = allMsgs.indexOfLast { it.role == "assistant" && it.imageUrl == null }
                    if (lastIdx >= 0) {
                        allMsgs.mapIndexed { idx, m ->
                            if (idx == lastIdx) {
                                m.copy(documentCapabilities = documentCaps)
                            } else {
                                m
                            }
                        }
                    } else {
                        allMsgs
                    }
                } else {
                    allMsgs
                }
                _state.value = _state.value.copy(messages = withDocumentTags, quotaThrottle = null, attachments = emptyList())
            }
            // refreshChats starts its own coroutine, so loading can turn false before the chat
            // list has updated.
            refreshChats()
            _state.value = _state.value.copy(loading = false)
        }
    }

    fun clearQuotaThrottle() {
        _state.value = _state.value.copy(quotaThrottle = null, error = null)
    }

    fun beginEditUserMessage(messageId: String, onPrefill: (String) -> Unit) {
        // Works only for a user message in the current list while a chat is active. Any other case
        // returns with no change.
        val idx = _state.value.messages.indexOfFirst { it.id == messageId }
        if (idx < 0) return
        val msg = _state.value.messages[idx]
        if (msg.role != "user") return
        val threadId = _state.value.activeChatId ?: return
        viewModelScope.launch {
            // The repository truncation runs first. The state is then cut to the messages before
            // idx, which was computed before launching. The old text is handed back so the user
            // can edit and resend it.
            chatRepository.truncateMessagesFrom(threadId, messageId)
            _state.value = _state.value.copy(messages = _state.value.messages.take(idx))
            onPrefill(msg.content)
        }
    }

    fun renameChat(chatId: String, title: String) {
        val t = title.trim()
        // Whitespace-only titles are ignored. Otherwise the trimmed title is stored.
        if (t.isEmpty()) return
        viewModelScope.launch {
            try {
                chatRepository.updateThreadMeta(threadId = chatId, title = t)
                refreshChats()
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = "تغییر نام گفتگو ناموفق بود")
            }
        }
    }

    fun moveChatToProject(chatId: String, projectId: String?) {
        viewModelScope.launch {
            try {
                // moveProject = true is passed with projectId, which may be null. The list is
                // reloaded only after the update returns without throwing.
                chatRepository.updateThreadMeta(threadId = chatId, moveProject = true, projectId = projectId)
                refreshChats()
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = "انتقال گفتگو ناموفق بود")
            }
        }
    }

    private fun MessageEntity.toChatMessage(): ChatMessage {
        // Stored content may carry an encoded image reference. It is split so that imageUrl and
        // the visible text are kept apart.
        val (imageUrl, text) = MessageImageCodec.decode(content)
        return ChatMessage(id = id, role = role, content = text, imageUrl = imageUrl)
    }

    /**
     * Case-insensitive substring checks tried top to bottom, and the first match wins. For
     * example, a message that names both Premium and a capability gets the premium text. Anything
     * that matches nothing is shown as it came.
     */
    private fun mapChatError(raw: String): String = when {
        raw.contains("Premium", true) || raw.contains("PREMIUM", true) || raw.contains("Premium در پلن", true) ->
            "Premium در پلن فعلی فعال نیست — اشتراک را ارتقا دهید."
        raw.contains("ابزار", true) || raw.contains("CAPABILITY", true) ->
            "یکی از ابزارهای انتخاب\u200cشده در پلن فعلی شما فعال نیست."
        raw.contains("مدل", true) || raw.contains("MODEL_NOT", true) || raw.contains("تصویر", true) || raw.contains("GATEWAY_IMAGE", true) ->
            "این مدل در پلن فعلی شما فعال نیست."
        raw.contains("سقف", true) || raw.contains("کیف پول", true) || raw.contains("INSUFFICIENT", true) ->
            "سهمیه یا موجودی کافی نیست. اشتراک یا کیف پول را بررسی کنید."
        else -> raw
    }
}
