package ir.ralviren.chat.ui.chat

import ir.ralviren.chat.data.chat.ManagedModelDto

/**
 * The name shown for a model in the manual menu; a blank label falls back to the id.
 */
fun modelLabel(model: ManagedModelDto): String = model.label.ifBlank { model.id }
