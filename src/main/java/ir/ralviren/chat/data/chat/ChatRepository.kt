/*
 * Keeps a local chat store in step with a remote chat service and sends messages through it. A
 * sync pulls projects, threads and messages into the DAO. A send goes to the chat endpoint or the
 * image endpoint, depending on the requested output kind. Text sends build history and
 * instructions from local rows, store the user and assistant pair, resync, and then drop the local
 * assistant row once the server's copy arrives. Image sends write both messages and a title to the
 * server, then mirror them locally. Send failures come back inside a ChatSendResult instead of
 * being thrown, and thread edits write through the server before caching the returned thread.
 */
package ir.ralviren.chat.data.chat

import ir.ralviren.chat.domain.chat.ChatSendOptions
import ir.ralviren.chat.domain.chat.ModelPickMode
import ir.ralviren.chat.domain.chat.OutputKind
import java.time.Instant
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import retrofit2.HttpException

/**
 * memoryContextProvider is called once per text send, so each request carries whatever memory text
 * it returns at that moment.
 */
class ChatRepository(
    private val chatApi: ChatApi,
    private val syncApi: ChatSyncApi,
    private val imagesApi: ImagesApi,
    private val dao: ChatDao,
    private val memoryContextProvider: () -> String,
) {

    /**
     * Exceptions from any call here reach the caller; sendMessage wraps this in runCatching so a
     * failed sync does not undo a finished send.
     */
    suspend fun syncFromServer() {
        val bundle = syncApi.sync()
        // The list position i is stored as the last field, so the server's project order survives
        // in the local rows.
        dao.upsertProjects(
            bundle.projects.mapIndexed { i, p ->
                ProjectEntity(p.id, p.name, p.icon, p.instructions, i)
            },
        )
        dao.upsertChats(
            bundle.threads.map {
                ChatEntity(
                    id = it.id,
                    title = it.title,
                    preview = it.preview,
                    projectId = it.projectId,
                    pinned = it.pinned,
                    updatedAt = parseIso(it.updatedAt),
                )
            },
        )
        // Each message gets the current time plus its index, so order within a thread follows the
        // server list: three messages synced at 1000 become 1000, 1001 and 1002. Every sync stamps
        // them again with the new time.
        bundle.messages.forEach { (threadId, msgs) ->
            dao.upsertMessages(
                msgs.mapIndexed { i, m ->
                    MessageEntity(
                        id = m.id,
                        chatId = threadId,
                        role = m.role,
                        content = m.content,
                        createdAt = System.currentTimeMillis() + i,
                    )
                },
            )
        }
    }

    suspend fun sendMessage(
        chatId: String,
        userId: String,
        text: String,
        userMessageId: String,
        options: ChatSendOptions = ChatSendOptions(),
    ): ChatSendResult {
        // Image requests branch off here, before any local history or instructions are read.
        if (options.outputKind == OutputKind.IMAGE) {
            return sendImage(chatId, userId, text, userMessageId, options)
        }

        // The manual model id is forwarded only in MANUAL mode; AUTO and PREMIUM send null and
        // leave the choice to the server.
        val mode = when (options.mode) {
            ModelPickMode.AUTO -> "auto"
            ModelPickMode.PREMIUM -> "premium"
            ModelPickMode.MANUAL -> "manual"
        }
        val manualModelId = if (options.mode == ModelPickMode.MANUAL) {
            options.manualModelId
        } else {
            null
        }

        // History is read before the new user message is stored, because that message is only
        // written after a reply arrives, so it holds only earlier turns.
        val localHistory = ChatHistoryCodec.buildPayload(dao.getMessages(chatId))
        val threadProjectId = dao.getChat(chatId)?.projectId
        val instructions = ChatInstructionsCodec.build(
            projects = dao.getProjects(),
            projectId = threadProjectId,
            memoryContext = memoryContextProvider(),
        )

        // Empty history, capability and attachment lists are sent as null rather than as empty
        // arrays.
        return try {
            val response = chatApi.send(
                ChatRequest(
                    message = text,
                    user_id = userId,
                    mode = mode,
                    model = manualModelId,
                    project_id = threadProjectId,
                    thread_id = chatId,
                    user_message_id = userMessageId,
                    instructions = instructions,
                    history = localHistory.takeIf { it.isNotEmpty() },
                    capabilities = options.capabilities.takeIf { it.isNotEmpty() },
                    attachments = options.attachments.takeIf { it.isNotEmpty() },
                ),
            )
            // A missing or blank reply stores nothing locally, so the user message is not kept
            // either; the server's error text is used when present.
            val reply = response.response?.trim()
            if (reply.isNullOrBlank()) {
                return ChatSendResult(error = response.error ?: "پاسخی دریافت نشد.")
            }

            // The local assistant id is based on the clock, so it differs from the id the server
            // assigns during the later sync.
            val assistantId = "a-${System.currentTimeMillis()}"
            val now = System.currentTimeMillis()
            dao.upsertMessages(
                listOf(
                    MessageEntity(userMessageId, chatId, "user", text, now),
                    MessageEntity(assistantId, chatId, "assistant", reply, now + 1),
                ),
            )
            // Server state then overwrites local rows. The message is sent and stored by now, so a
            // failed sync keeps the local pair and the send still counts as done.
            runCatching { syncFromServer() }
            // The server keeps the reply under its own id, so the local copy goes once that one is in.
            if (dao.getMessages(chatId).any { it.role == "assistant" && it.id != assistantId && it.content == reply }) {
                dao.deleteMessagesByIds(listOf(assistantId))
            }
            // The server's error field is passed along even when a reply was stored.
            ChatSendResult(response = response, error = response.error)
        } catch (e: HttpException) {
            // The error body is read once here and shared by both the quota parser and the generic
            // error parser.
            val body = e.response()?.errorBody()?.string()
            // A 429 returns a quota only when its body parses as one; otherwise it falls through
            // to the same generic error as other HTTP codes.
            if (e.code() == 429) {
                parseQuotaError(body)?.let { quota ->
                    return ChatSendResult(quota = quota)
                }
            }
            ChatSendResult(error = parseApiError(body) ?: e.message())
        } catch (e: Exception) {
            ChatSendResult(error = e.message ?: "خطای شبکه")
        }
    }

    private suspend fun sendImage(
        chatId: String,
        userId: String,
        text: String,
        userMessageId: String,
        options: ChatSendOptions,
    ): ChatSendResult {
        val mode = when (options.mode) {
            ModelPickMode.AUTO -> "auto"
            ModelPickMode.PREMIUM -> "premium"
            ModelPickMode.MANUAL -> "manual"
        }
        // A manual id is kept only if it names an image model; a text model id becomes null and
        // the server picks.
        val manual = if (options.mode == ModelPickMode.MANUAL) {
            options.manualModelId?.takeIf { isImageModelId(it) }
        } else {
            null
        }

        return try {
            val imageResponse = imagesApi.generate(
                ImageGenerateRequest(
                    prompt = text,
                    user_id = userId,
                    mode = mode,
                    model = manual,
                ),
            )
            val imageUrl = imageResponse.image_url?.trim()
            if (imageUrl.isNullOrBlank()) {
                return ChatSendResult(error = imageResponse.error ?: imageResponse.message ?: "تولید تصویر ناموفق بود")
            }

            val assistantId = "a-${System.currentTimeMillis()}"
            // The revised prompt replaces the user's text as the caption when present; the encoded
            // URL and caption together become the assistant message content.
            val caption = imageResponse.revised_prompt?.trim() ?: text
            val finalText = MessageImageCodec.encode(imageUrl, caption)

            // The user message is appended before the assistant message so the server receives
            // them in that order. If any of these calls throws, nothing is written locally.
            syncApi.appendMessage(chatId, AppendMessageRequest(userMessageId, "user", text))
            val assistantAppend = syncApi.appendMessage(
                chatId,
                AppendMessageRequest(assistantId, "assistant", finalText),
            )
            // The title is the first 40 characters of the prompt, or a fixed fallback when those
            // are blank.
            syncApi.updateThread(
                chatId,
                mapOf("title" to JsonPrimitive(text.take(40).ifBlank { "تولید تصویر" })),
            )

            val now = System.currentTimeMillis()
            dao.upsertMessages(
                listOf(
                    MessageEntity(userMessageId, chatId, "user", text, now),
                    MessageEntity(assistantId, chatId, "assistant", finalText, now + 1),
                ),
            )
            // The thread returned by the assistant append refreshes the local chat row with the
            // server's preview and timestamp.
            val t = assistantAppend.thread
            dao.upsertChat(
                ChatEntity(
                    id = t.id,
                    title = t.title,
                    preview = t.preview,
                    projectId = t.projectId,
                    pinned = t.pinned,
                    updatedAt = parseIso(t.updatedAt),
                ),
            )
            // Callers receive the caption as the response text; the image URL is only inside the
            // stored message.
            ChatSendResult(response = ChatResponse(response = caption))
        } catch (e: HttpException) {
            val body = e.response()?.errorBody()?.string()
            if (e.code() == 429) {
                parseQuotaError(body)?.let { quota ->
                    return ChatSendResult(quota = quota)
                }
            }
            ChatSendResult(error = parseApiError(body) ?: e.message())
        } catch (e: Exception) {
            ChatSendResult(error = e.message ?: "خطای شبکه")
        }
    }

    /**
     * Only the given fields are sent. The separate moveProject flag lets a null projectId be sent
     * as JSON null to clear the project, whereas omitting the flag leaves the project unchanged.
     * Exceptions propagate to the caller.
     */
    suspend fun updateThreadMeta(
        threadId: String,
        title: String? = null,
        projectId: String? = null,
        moveProject: Boolean = false,
    ): SyncThreadDto {
        val body = mutableMapOf<String, JsonElement>()
        if (title != null) body["title"] = JsonPrimitive(title)
        if (moveProject) body["projectId"] = JsonPrimitive(projectId)

        val dto = syncApi.updateThread(threadId, body).thread
        dao.upsertChat(
            ChatEntity(
                id = dto.id,
                title = dto.title,
                preview = dto.preview,
                projectId = dto.projectId,
                pinned = dto.pinned,
                updatedAt = parseIso(dto.updatedAt),
            ),
        )
        return dto
    }

    /**
     * Deletes the given message and every later message in the order getMessages returns; an
     * unknown id changes nothing.
     */
    suspend fun truncateMessagesFrom(chatId: String, messageId: String) {
        val all = dao.getMessages(chatId)
        val idx = all.indexOfFirst { it.id == messageId }
        if (idx < 0) return
        val ids = all.drop(idx).map { it.id }
        if (ids.isEmpty()) return
        dao.deleteMessagesByIds(ids)
    }

    /**
     * The clock-based client id is only proposed to the server. The local row and the return value
     * use the id in the server's reply.
     */
    suspend fun createChat(title: String, projectId: String? = null): String {
        val clientId = "c-${System.currentTimeMillis()}"
        val dto = syncApi.createThread(
            CreateThreadRequest(
                id = clientId,
                title = title,
                projectId = projectId,
            ),
        ).thread
        dao.upsertChat(
            ChatEntity(
                id = dto.id,
                title = dto.title,
                preview = dto.preview,
                projectId = dto.projectId,
                pinned = dto.pinned,
                updatedAt = parseIso(dto.updatedAt),
            ),
        )
        return dto.id
    }

    /**
     * These readers return local rows only and do not contact the server.
     */
    suspend fun getChats(): List<ChatEntity> = dao.getChats()

    suspend fun getInboxChats(): List<ChatEntity> = dao.getInboxChats()

    suspend fun getChatsForProject(projectId: String): List<ChatEntity> =
        dao.getChatsForProject(projectId)

    suspend fun getProjects(): List<ProjectEntity> = dao.getProjects()

    suspend fun getMessages(chatId: String): List<MessageEntity> = dao.getMessages(chatId)

    /**
     * Any unparsable timestamp falls back to the current time, so such a thread looks like it was
     * just updated.
     */
    private fun parseIso(value: String): Long {
        return try {
            Instant.parse(value).toEpochMilli()
        } catch (_: Exception) {
            System.currentTimeMillis()
        }
    }
}
