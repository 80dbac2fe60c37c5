package ir.ralviren.chat.ui.shell

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** Icon of the chat row menu: three vertical dots. */
@Composable
fun OverflowIcon() {
    Icon(Icons.Default.MoreVert, contentDescription = "گزینه‌های گفتگو")
}
