/*
 * Holds the profile screen's state as read-only StateFlows backed by private mutable ones. load
 * fetches the current user and referral, then seeds the editable display name and memory draft
 * from device stores and the response. Edits change only these in-memory drafts until a save call
 * runs. saveAccount keeps the name on the device alone, while savePersonalization sends the memory
 * draft to the server and caches the result.
 */
package ir.ralviren.chat.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ir.ralviren.chat.data.user.DisplayNameStore
import ir.ralviren.chat.data.user.MeUserDto
import ir.ralviren.chat.data.user.MemoryPatchRequest
import ir.ralviren.chat.data.user.ReferralDto
import ir.ralviren.chat.data.user.UserApi
import ir.ralviren.chat.data.user.UserMemoryDto
import ir.ralviren.chat.data.user.UserMemoryStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ProfileViewModel(
    private val api: UserApi,
    private val displayNameStore: DisplayNameStore,
    private val memoryStore: UserMemoryStore,
) : ViewModel() {
    private val _user = MutableStateFlow<MeUserDto?>(null)
    val user: StateFlow<MeUserDto?> = _user
    /** Display name stored only on this device (does not affect server /me). */
    private val _localDisplayName = MutableStateFlow("")
    val localDisplayName: StateFlow<String> = _localDisplayName
    private val _memoryDraft = MutableStateFlow(UserMemoryDto())
    val memoryDraft: StateFlow<UserMemoryDto> = _memoryDraft
    private val _referral = MutableStateFlow<ReferralDto?>(null)
    val referral: StateFlow<ReferralDto?> = _referral
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error
    private val _savedMessage = MutableStateFlow<String?>(null)
    val savedMessage: StateFlow<String?> = _savedMessage
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading
    private val _saving = MutableStateFlow(false)
    val saving: StateFlow<Boolean> = _saving

    fun load() {
        // Loading starts true and error is cleared before the request, and the finally block
        // resets loading on success and failure alike.
        viewModelScope.launch {
            _loading.value = true
            _error.value = null
            try {
                val r = api.me()
                _user.value = r.user
                _referral.value = r.referral
                // A name saved on the device wins over the server's. If neither exists, the field
                // becomes an empty string.
                _localDisplayName.value = displayNameStore.get() ?: (r.user?.displayName ?: "")
                // Server memory is preferred, and the cached copy is used only when the user or
                // its memory is null. Writing it back keeps the cache in step with what was shown.
                val mem = r.user?.memory ?: memoryStore.get()
                _memoryDraft.value = mem
                memoryStore.set(mem)
            } catch (_: Exception) {
                // Any exception, from the API or either store, gives the same message. Fields
                // assigned before the failure keep their new values.
                _error.value = "بارگذاری پروفایل ناموفق"
            } finally {
                _loading.value = false
            }
        }
    }

    fun setLocalDisplayName(value: String) { _localDisplayName.value = value }

    /**
     * copy changes one field and keeps the others. Because the when covers every enum entry,
     * adding a MemoryField entry forces a new branch here.
     */
    fun updateMemoryField(field: MemoryField, value: String) {
        val m = _memoryDraft.value
        _memoryDraft.value = when (field) {
            MemoryField.GLOBAL_INSTRUCTIONS -> m.copy(globalInstructions = value)
            MemoryField.BIO -> m.copy(bio = value)
            MemoryField.PROFESSION -> m.copy(profession = value)
            MemoryField.INTERESTS -> m.copy(interests = value)
            MemoryField.PREFERENCES -> m.copy(preferences = value)
        }
    }

    fun saveAccount() {
        viewModelScope.launch {
            _saving.value = true
            _error.value = null
            // Both messages are cleared first so an earlier result is not shown during this save.
            _savedMessage.value = null
            try {
                // Only the device store is written, and no API call is made.
                displayNameStore.set(_localDisplayName.value)
                _savedMessage.value = "ذخیره شد"
            } catch (_: Exception) {
                _error.value = "ذخیره ناموفق بود"
            } finally {
                _saving.value = false
            }
        }
    }

    fun savePersonalization() {
        viewModelScope.launch {
            // Both save methods share the saving flag, so if they overlap, the first to finish
            // clears it.
            _saving.value = true
            _error.value = null
            _savedMessage.value = null
            try {
                val m = _memoryDraft.value
                val body = MemoryPatchRequest(
                    bio = m.bio,
                    profession = m.profession,
                    interests = m.interests,
                    globalInstructions = m.globalInstructions,
                    preferences = m.preferences,
                )
                val updated = api.updateMemory(body).memory
                // If the response has no memory, the draft as sent is kept and cached.
                val next = updated ?: m
                _memoryDraft.value = next
                memoryStore.set(next)
                _savedMessage.value = "شخصی‌سازی ذخیره شد"
            } catch (_: Exception) {
                _error.value = "ذخیره شخصی‌سازی ناموفق بود"
            } finally {
                _saving.value = false
            }
        }
    }
}
