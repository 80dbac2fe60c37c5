/*
 * Shows an overflow button on a chat row whose dropdown either moves the chat at once through
 * onMove or opens a dialog for renaming. Three pieces of local state work together: menuOpen
 * drives the dropdown, renameOpen drives the dialog, and renameText holds the draft title.
 * Choosing rename closes the menu, resets the draft and then opens the dialog. Save hands the
 * draft to onRename, while Cancel or dismissal throws it away.
 */
package ir.ralviren.chat.ui.shell

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ir.ralviren.chat.R
import ir.ralviren.chat.data.chat.ProjectEntity

/** Overflow menu on a chat row: rename the chat, or move it to a project. */
@Composable
fun ChatItemMenu(
    chatTitle: String,
    projects: List<ProjectEntity>,
    currentProjectId: String?,
    onRename: (String) -> Unit,
    onMove: (String?) -> Unit,   // null = Misc
) {
    var menuOpen by remember { mutableStateOf(false) }
    var renameOpen by remember { mutableStateOf(false) }
    // Keyed on chatTitle, so a new title from the caller rebuilds the draft; after a rename from
    // "A" to "B", the draft starts as "B".
    var renameText by remember(chatTitle) { mutableStateOf(chatTitle) }

    Box(contentAlignment = Alignment.TopStart) {
        IconButton(onClick = { menuOpen = true }) { OverflowIcon() }
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            // Resetting renameText here drops any edit left over from a cancelled dialog, so the
            // dialog always opens on the current title.
            DropdownMenuItem(text = { Text(stringResource(R.string.ralviren_rename_chat)) }, onClick = { menuOpen = false; renameText = chatTitle; renameOpen = true })
            // A plain Text rather than a menu item, so this header cannot be clicked.
            Text(stringResource(R.string.ralviren_move_to_project), modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            DropdownMenuItem(text = { Text(stringResource(R.string.ralviren_misc)) }, onClick = { menuOpen = false; onMove(null) })
            // Adds one entry per project in list order. If the list is empty, only the Misc entry
            // remains.
            projects.forEach { p ->
                DropdownMenuItem(
                    text = { Text("${p.icon} ${p.name}") },
                    onClick = { menuOpen = false; onMove(p.id) },
                )
            }
        }
    }

    if (renameOpen) {
        // Save passes renameText exactly as typed, with no trimming or blank check.
        AlertDialog(
            onDismissRequest = { renameOpen = false },
            confirmButton = { TextButton(onClick = { onRename(renameText); renameOpen = false }) { Text(stringResource(R.string.ralviren_save)) } },
            dismissButton = { TextButton(onClick = { renameOpen = false }) { Text(stringResource(R.string.ralviren_cancel)) } },
            title = { Text(stringResource(R.string.ralviren_rename_chat)) },
            text = { OutlinedTextField(value = renameText, onValueChange = { renameText = it }, singleLine = true, modifier = Modifier.fillMaxWidth()) },
        )
    }
}
