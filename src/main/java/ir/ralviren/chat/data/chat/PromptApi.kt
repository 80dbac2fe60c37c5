/*
 * Posts a prompt to the server's improve endpoint and suspends until its reply arrives.
 */
package ir.ralviren.chat.data.chat

import retrofit2.http.Body
import retrofit2.http.POST

interface PromptApi {

    @POST("/api/prompt/improve")
    suspend fun improve(@Body body: ImprovePromptRequest): ImprovePromptResponse
}
