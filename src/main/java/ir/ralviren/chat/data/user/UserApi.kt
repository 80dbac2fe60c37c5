/*
 * Retrofit endpoints for the signed-in user: fetch profile, log out, update memory.
 */
package ir.ralviren.chat.data.user

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST

interface UserApi {

    @GET("/api/me")
    suspend fun me(): MeResponse

    @POST("/api/auth/logout")
    suspend fun logout(): LogoutResponse

    /**
     * The patch is serialized as the request body; a non-2xx reply throws rather than returning.
     */
    @PATCH("/api/user/memory")
    suspend fun updateMemory(@Body body: MemoryPatchRequest): MemoryUpdateResponse
}
