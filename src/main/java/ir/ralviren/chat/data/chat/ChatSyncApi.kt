/*
 * Declares Retrofit suspend endpoints that fetch a full chat sync and that create, append to,
 * update and delete threads by id.
 */
package ir.ralviren.chat.data.chat

import kotlinx.serialization.json.JsonElement
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path

interface ChatSyncApi {
    /**
     * A leading slash makes each path resolve from the base URL's host root, ignoring any path in
     * the base URL.
     */
    @GET("/api/chat/sync")
    suspend fun sync(): ChatSyncResponse

    @POST("/api/chat/threads")
    suspend fun createThread(@Body body: CreateThreadRequest): CreateThreadResponse

    /**
     * Suspend calls throw HttpException on non-2xx responses rather than returning a body.
     */
    @POST("/api/chat/threads/{threadId}/messages")
    suspend fun appendMessage(
        @Path("threadId") threadId: String,
        @Body body: AppendMessageRequest,
    ): AppendMessageResponse

    /**
     * The body is a plain map, so its keys aren't checked at compile time; JsonNull sends a null.
     */
    @PATCH("/api/chat/threads/{threadId}")
    suspend fun updateThread(
        @Path("threadId") threadId: String,
        @Body body: Map<String, @JvmSuppressWildcards JsonElement>,
    ): UpdateThreadResponse

    /**
     * Retrofit URL-encodes threadId into the {threadId} segment.
     */
    @DELETE("/api/chat/threads/{threadId}")
    suspend fun deleteThread(@Path("threadId") threadId: String): DeleteThreadResponse
}
