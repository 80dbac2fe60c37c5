/*
 * Hosts the Compose UI, drawing it edge to edge behind the system bars and laying it out right to
 * left.
 */
package ir.ralviren.chat

import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.core.view.WindowCompat

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the window is set to draw behind the status and
        // navigation bars from the start.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // با false سیستم scrim کنتراست را روی نوار ناوبری اعمال نمی‌کند. (API 29+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
        setContent {
            // Forces right-to-left layout for the whole composition, whatever the device locale
            // is.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                RalvirenApp()
            }
        }
    }
}
