/*
 * Shows a save button label that switches to the in-progress text while saving is true.
 */
package ir.ralviren.chat.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ir.ralviren.chat.R

@Composable
private fun RowScope.AccountTabSaveLabel(saving: Boolean) {
    // Both strings come from resources, so the label follows the device locale.
    Text(if (saving) stringResource(R.string.ralviren_saving) else stringResource(R.string.ralviren_save))
}
