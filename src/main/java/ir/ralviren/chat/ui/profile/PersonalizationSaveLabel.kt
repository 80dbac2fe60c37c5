/*
 * Renders the personalization save label, which reads the saving text while a save is running and
 * the plain save text otherwise.
 */
package ir.ralviren.chat.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ir.ralviren.chat.R

@Composable
private fun RowScope.PersonalizationSaveLabel(saving: Boolean) {
    Text(
        if (saving) {
            stringResource(R.string.ralviren_saving)
        } else {
            stringResource(R.string.ralviren_save)
        },
    )
}
