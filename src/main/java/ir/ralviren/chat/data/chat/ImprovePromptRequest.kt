/*
 * Holds one text string as a kotlinx-serializable request payload.
 */
package ir.ralviren.chat.data.chat

import kotlinx.serialization.Serializable

@Serializable
data class ImprovePromptRequest(val text: String)
