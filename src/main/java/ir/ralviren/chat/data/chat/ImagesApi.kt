/*
 * Retrofit interface that posts an ImageGenerateRequest to /api/images and suspends until the
 * decoded ImageGenerateResponse arrives.
 */
package ir.ralviren.chat.data.chat

import retrofit2.http.Body
import retrofit2.http.POST

interface ImagesApi {
    @POST("/api/images")
    suspend fun generate(@Body body: ImageGenerateRequest): ImageGenerateResponse
}
