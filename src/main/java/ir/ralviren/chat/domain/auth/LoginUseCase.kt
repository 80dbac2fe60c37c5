/*
 * Passes the phone and password straight to AuthRepository.login and returns its AuthResponse
 * unchanged.
 */
package ir.ralviren.chat.domain.auth

import ir.ralviren.chat.data.auth.AuthRepository
import ir.ralviren.chat.data.auth.AuthResponse

class LoginUseCase(private val repo: AuthRepository) {
    suspend operator fun invoke(phone: String, password: String): AuthResponse = repo.login(phone, password)
}
