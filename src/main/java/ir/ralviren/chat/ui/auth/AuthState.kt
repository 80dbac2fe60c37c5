/*
 * Immutable snapshot of the auth form's input, progress flag and error.
 */
package ir.ralviren.chat.ui.auth

data class AuthState(
    val phone: String = "",
    val password: String = "",
    val loading: Boolean = false,
    val error: String? = null
)
