/*
 * Serializable body for patching user memory; every field defaults to null, so a request can be
 * built with any subset of them.
 */
package ir.ralviren.chat.data.user

import kotlinx.serialization.Serializable

@Serializable
data class MemoryPatchRequest(
    val bio: String? = null,
    val profession: String? = null,
    val interests: String? = null,
    val globalInstructions: String? = null,
    val preferences: String? = null,
)
