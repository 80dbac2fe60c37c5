/*
 * Produces dropdown-menu body content as a ColumnScope lambda, emitting one item per manual model
 * in list order; an empty list yields an empty menu.
 */
package ir.ralviren.chat.ui.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ir.ralviren.chat.data.chat.ManagedModelDto

/**
 * Manual-model menu content linked from [ChatInputBar].
 */
internal fun ChatInputBarManualModelMenu(
    manualModels: List<ManagedModelDto>,
    onManualModelChange: (String) -> Unit,
    modelMenuOpen: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit = {
    for (model in manualModels) {
        // Selecting an item reports the model's backendId rather than its display name, then
        // clears the shared open flag so the menu closes after the callback runs.
        DropdownMenuItem(
            text = {
                Text(
                    "${model.displayName} – ${model.priceLabel}",
                    style = MaterialTheme.typography.bodySmall,
                )
            },
            onClick = {
                onManualModelChange(model.backendId)
                modelMenuOpen.value = false
            },
        )
    }
}
