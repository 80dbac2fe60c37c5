/*
 * Wraps phone and password into an AuthRequest with referralCode left null and forwards it to
 * AuthApi.
 */
package ir.ralviren.chat.data.auth

class AuthRepository(private val api: AuthApi) {
    suspend fun login(phone: String, password: String) = api.login(AuthRequest(phone, password))
    suspend fun register(phone: String, password: String) = api.register(AuthRequest(phone, password))
}
