/*
 * Every field has a default, so missing keys decode as false, empty string and empty list.
 */
package ir.ralviren.chat.data.chat

import kotlinx.serialization.Serializable

@Serializable
data class ImprovePromptResponse(
    val weak: Boolean = false,
    val improved: String = "",
    val reasons: List<String> = emptyList(),
)
