/*
 * Serializable response holding the updated user memory; a missing memory key decodes to null.
 */
package ir.ralviren.chat.data.user

import kotlinx.serialization.Serializable

@Serializable
data class MemoryUpdateResponse(
    val memory: UserMemoryDto? = null,
)
