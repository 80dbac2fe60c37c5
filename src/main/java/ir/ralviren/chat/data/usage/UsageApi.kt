package ir.ralviren.chat.data.usage

import retrofit2.http.GET

/**
 * Read-only view over the signed-in user's usage.
 */
interface UsageApi {
    /**
     * Leading slash resolves from the host root, dropping any base URL path.
     */
    @GET("/api/user/usage")
    suspend fun usage(): UsageResponse
}
