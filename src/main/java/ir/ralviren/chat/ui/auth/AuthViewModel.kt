/*
 * Keeps the login/registration form in a StateFlow that the UI observes, and runs submission in
 * viewModelScope. The setters replace the snapshot with a modified copy. Submit validates the
 * fields, marks loading, calls the register or login use case, then either invokes the success
 * callback or stores an error message.
 */
package ir.ralviren.chat.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ir.ralviren.chat.domain.auth.LoginUseCase
import ir.ralviren.chat.domain.auth.RegisterUseCase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AuthViewModel(
    private val login: LoginUseCase,
    private val register: RegisterUseCase,
) : ViewModel() {

    private val _state = MutableStateFlow(AuthState())
    val state: StateFlow<AuthState> = _state

    fun updatePhone(value: String) { _state.value = _state.value.copy(phone = value) }
    fun updatePassword(value: String) { _state.value = _state.value.copy(password = value) }
    fun clearError() { _state.value = _state.value.copy(error = null) }

    fun submit(isRegister: Boolean, onSuccess: () -> Unit) {
        viewModelScope.launch {
            val s = _state.value
            // isBlank also rejects whitespace-only input, so no use case is called and loading
            // stays false.
            if (s.phone.isBlank() || s.password.isBlank()) {
                _state.value = s.copy(loading = false, error = "شماره یا رمز عبور الزامی است")
                return@launch
            }
            _state.value = s.copy(loading = true, error = null)
            try {
                val resp = if (isRegister) register(s.phone, s.password) else login(s.phone, s.password)
                if (resp.ok) {
                    onSuccess()
                } else {
                    // Copies from the current value rather than s, so edits made during the
                    // request survive.
                    _state.value = _state.value.copy(error = resp.error ?: "خطا در ورود")
                }
            } catch (e: Exception) {
                // Any thrown exception gets one fixed connection message instead of its own text.
                _state.value = _state.value.copy(error = "اتصال برقرار نشد")
            } finally {
                // Clears loading on every path after the request starts, including after onSuccess
                // has run.
                _state.value = _state.value.copy(loading = false)
            }
        }
    }
}
