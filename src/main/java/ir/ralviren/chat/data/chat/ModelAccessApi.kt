/*
 * Retrofit suspend call that fetches model access data from /api/model-access, so it runs only
 * from coroutines.
 */
package ir.ralviren.chat.data.chat

import retrofit2.http.GET

interface ModelAccessApi {
    @GET("/api/model-access")
    suspend fun get(): ModelAccessResponse
}
