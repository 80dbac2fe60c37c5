/*
 * Holds the fixed ARGB colour values for the light and dark palettes in one singleton.
 * RalvirenTheme maps most of them onto Material 3 colour roles, but primaryHover and the gradient
 * pair are not part of either scheme.
 */
package ir.ralviren.chat.ui.theme

import androidx.compose.ui.graphics.Color

/** رنگ‌های طراحی Ralviren. */
object RalvirenColors {
    val primary = Color(0xFF7C8CF8)
    val primaryHover = Color(0xFF6B7AF0)
    val primarySoft = Color(0xFFEEF1FF)
    val accent = Color(0xFF38BDF8)

    val background = Color(0xFFF4F6FB)
    val foreground = Color(0xFF0F172A)
    val card = Color(0xFFFFFFFF)
    val muted = Color(0xFF64748B)
    val mutedBg = Color(0xFFE8EDF5)
    val border = Color(0xFFE2E8F0)

    val gradientStart = Color(0xFF8B9CF6)
    val gradientEnd = Color(0xFF38BDF8)

    // dark
    val darkBackground = Color(0xFF0B0F1A)
    val darkForeground = Color(0xFFF1F5F9)
    val darkCard = Color(0xFF151B2E)
    val darkMuted = Color(0xFF94A3B8)
    val darkMutedBg = Color(0xFF1E293B)
    /**
     * Same value as gradientStart, so the dark primary matches the gradient's first stop.
     */
    val darkPrimary = Color(0xFF8B9CF6)
    val darkPrimarySoft = Color(0xFF1E2640)
    val darkBorder = Color(0xFF2A3548)
}
