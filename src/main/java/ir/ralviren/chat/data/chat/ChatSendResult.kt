/*
 * Groups an optional chat reply, quota state and error, all defaulting to null.
 */
package ir.ralviren.chat.data.chat

data class ChatSendResult(
    val response: ChatResponse? = null,
    val quota: QuotaThrottleState? = null,
    val error: String? = null,
)
