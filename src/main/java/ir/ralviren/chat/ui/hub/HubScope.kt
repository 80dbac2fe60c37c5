/*
 * Immutable value holding an id, a label and a count, compared by all three fields.
 */
package ir.ralviren.chat.ui.hub

data class HubScope(val id: String, val label: String, val count: Int)
