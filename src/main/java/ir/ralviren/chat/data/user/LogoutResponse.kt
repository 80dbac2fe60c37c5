/*
 * Logout reply body; ok defaults to false when the field is absent.
 */
package ir.ralviren.chat.data.user

import kotlinx.serialization.Serializable

@Serializable
data class LogoutResponse(val ok: Boolean = false)
