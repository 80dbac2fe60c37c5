/*
 * Describes one capability entry; both flags default to false when left out.
 */
package ir.ralviren.chat.ui.chat

data class ChatCapabilityItem(
    val id: String,
    val label: String,
    val icon: String,
    val hint: String,
    val requiresAttachment: Boolean = false,
    val hideInToolsPanel: Boolean = false,
)
