/*
 * Fetches usage details from the API and exposes them, a loading flag and an error message as
 * read-only flows. load() runs in the view model scope: it raises the flag, clears the old error,
 * stores either the usage or a fixed message, and lowers the flag in finally on every outcome.
 */
package ir.ralviren.chat.ui.usage

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ir.ralviren.chat.data.usage.UsageApi
import ir.ralviren.chat.data.usage.UsageDetailDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class UsageViewModel(
    private val api: UsageApi,
) : ViewModel() {

    private val _usage = MutableStateFlow<UsageDetailDto?>(null)
    val usage: StateFlow<UsageDetailDto?> = _usage

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading

    fun load() {
        viewModelScope.launch {
            _loading.value = true
            _error.value = null
            try {
                // A failed fetch leaves the last loaded usage in place, since only success writes
                // it.
                _usage.value = api.usage().usage
            } catch (e: Exception) {
                _error.value = "بارگذاری مصرف ناموفق"
            } finally {
                _loading.value = false
            }
        }
    }
}
