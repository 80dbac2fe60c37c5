/*
 * Implements AuthApi by returning the single AuthResponse given at construction for every login
 * and register call, ignoring the request body.
 */
package ir.ralviren.chat.data.auth

class FakeAuthApi(private val response: AuthResponse) : AuthApi {
    override suspend fun login(body: AuthRequest): AuthResponse = response
    override suspend fun register(body: AuthRequest): AuthResponse = response
}
