/*
 * Builds the app's Material 3 theme from two colour schemes drawn from RalvirenColors, one
 * typography set in the Vazirmatn family, and a composable that picks a scheme from a ThemeChoice
 * and wraps content in MaterialTheme. The schemes and typography are private top-level values
 * created once, so every call shares the same instances. Only the light or dark decision is made
 * on each composition.
 */
package ir.ralviren.chat.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ir.ralviren.chat.R

/**
 * Each bundled font file is tied to one weight, and the styles below use only Normal, Medium and
 * Bold, so every style here has its own file.
 */
val vazirmatn = FontFamily(
    Font(R.font.vazirmatn_regular, FontWeight.Normal),
    Font(R.font.vazirmatn_medium, FontWeight.Medium),
    Font(R.font.vazirmatn_bold, FontWeight.Bold),
)

/**
 * Colour roles not set here keep the lightColorScheme defaults, so they do not follow
 * RalvirenColors.
 */
private val LightScheme: ColorScheme = lightColorScheme(
    primary = RalvirenColors.primary,
    onPrimary = Color.White,
    primaryContainer = RalvirenColors.primarySoft,
    onPrimaryContainer = RalvirenColors.foreground,
    secondary = RalvirenColors.accent,
    background = RalvirenColors.background,
    onBackground = RalvirenColors.foreground,
    surface = RalvirenColors.card,
    onSurface = RalvirenColors.foreground,
    surfaceVariant = RalvirenColors.mutedBg,
    onSurfaceVariant = RalvirenColors.muted,
    outline = RalvirenColors.border,
)

/**
 * Dark roles mirror the light ones one for one. Secondary keeps the same accent in both modes, and
 * onPrimary uses the dark foreground instead of white.
 */
private val DarkScheme: ColorScheme = darkColorScheme(
    primary = RalvirenColors.darkPrimary,
    onPrimary = RalvirenColors.darkForeground,
    primaryContainer = RalvirenColors.darkPrimarySoft,
    onPrimaryContainer = RalvirenColors.darkForeground,
    secondary = RalvirenColors.accent,
    background = RalvirenColors.darkBackground,
    onBackground = RalvirenColors.darkForeground,
    surface = RalvirenColors.darkCard,
    onSurface = RalvirenColors.darkForeground,
    surfaceVariant = RalvirenColors.darkMutedBg,
    onSurfaceVariant = RalvirenColors.darkMuted,
    outline = RalvirenColors.darkBorder,
)

/**
 * Only seven text roles are set here. Any other role keeps Material's default style, which does
 * not use vazirmatn.
 */
private val RalvirenTypography = Typography(
    headlineLarge = TextStyle(fontFamily = vazirmatn, fontWeight = FontWeight.Bold, fontSize = 28.sp, lineHeight = 38.sp),
    headlineMedium = TextStyle(fontFamily = vazirmatn, fontWeight = FontWeight.Bold, fontSize = 22.sp, lineHeight = 30.sp),
    titleMedium = TextStyle(fontFamily = vazirmatn, fontWeight = FontWeight.Medium, fontSize = 16.sp, lineHeight = 24.sp),
    bodyLarge = TextStyle(fontFamily = vazirmatn, fontWeight = FontWeight.Normal, fontSize = 16.sp, lineHeight = 26.sp),
    bodyMedium = TextStyle(fontFamily = vazirmatn, fontWeight = FontWeight.Normal, fontSize = 14.sp, lineHeight = 22.sp),
    labelLarge = TextStyle(fontFamily = vazirmatn, fontWeight = FontWeight.Medium, fontSize = 14.sp, lineHeight = 20.sp),
    labelMedium = TextStyle(fontFamily = vazirmatn, fontWeight = FontWeight.Medium, fontSize = 12.sp, lineHeight = 16.sp),
)

@Composable
fun RalvirenTheme(
    choice: ThemeChoice = ThemeChoice.System,
    content: @Composable () -> Unit,
) {
    // System defers to the device's dark setting at composition time, while Light and Dark ignore
    // that setting.
    val dark = when (choice) {
        ThemeChoice.Light -> false
        ThemeChoice.Dark -> true
        ThemeChoice.System -> isSystemInDarkTheme()
    }
    // Example: with choice = System on a device in dark mode, dark is true, so DarkScheme is
    // passed. Typography is the same in both modes.
    MaterialTheme(
        colorScheme = if (dark) DarkScheme else LightScheme,
        typography = RalvirenTypography,
        content = content,
    )
}
