/*
 * Delete-thread response; ok becomes false when the payload omits it.
 */
package ir.ralviren.chat.data.chat

import kotlinx.serialization.Serializable

@Serializable
data class DeleteThreadResponse(val ok: Boolean = false)
