/*
 * Retrofit endpoint that POSTs a chat request and suspends until its response arrives.
 */
package ir.ralviren.chat.data.chat

import retrofit2.http.Body
import retrofit2.http.POST

interface ChatApi {
    @POST("/api/chat")
    suspend fun send(@Body body: ChatRequest): ChatResponse
}
