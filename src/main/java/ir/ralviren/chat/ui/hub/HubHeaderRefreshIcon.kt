/*
 * Supplies the refresh icon for the hub header as a composable lambda: a small spinner while
 * loading, otherwise a refresh icon with a localized content description.
 */
package ir.ralviren.chat.ui.hub

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import ir.ralviren.chat.R

/**
 * loading is captured at construction, so showing a changed loading flag takes a new instance.
 */
internal class HubHeaderRefreshIcon(
    private val loading: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
                        if (loading) {
                            // A 20dp size and 2dp stroke shrink the indicator from its larger
                            // default so it fits an icon slot.
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                strokeWidth = 2.dp,
                            )
                        } else {
                            Icon(Icons.Default.Refresh, contentDescription = stringResource(R.string.ralviren_hub_refresh))
                        }
    }
}
