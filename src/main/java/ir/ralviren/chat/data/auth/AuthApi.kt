/*
 * Retrofit declarations for login and registration, each posting an AuthRequest and suspending
 * until an AuthResponse arrives.
 */
package ir.ralviren.chat.data.auth

import retrofit2.http.Body
import retrofit2.http.POST

interface AuthApi {
    @POST("/api/auth/login")
    suspend fun login(@Body body: AuthRequest): AuthResponse

    @POST("/api/auth/register")
    suspend fun register(@Body body: AuthRequest): AuthResponse
}
