/*
 * Wraps app content in a Material 3 theme whose light or dark mode comes from a mode string, with
 * two fixed green-toned color schemes and adjusted type styles. RalberelTheme first resolves the
 * dark flag, then uses it to set the system bar icon contrast after composition, and finally
 * chooses the matching scheme for MaterialTheme.
 */
package cn.ralberel.app.ui

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat

/**
 * Color roles not set here keep the defaults of lightColorScheme.
 */
private val Light = lightColorScheme(
    primary = Color(0xFF285A45),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE0EDE3),
    onPrimaryContainer = Color(0xFF20392A),
    secondary = Color(0xFF687D6C),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFDCEADF),
    onSecondaryContainer = Color(0xFF20392A),
    background = Color(0xFFF4F6F3),
    onBackground = Color(0xFF1C3029),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF1C3029),
    surfaceVariant = Color(0xFFE7EEE7),
    onSurfaceVariant = Color(0xFF52675D),
    outline = Color(0xFF7B8E81),
    outlineVariant = Color(0xFFDCE5DD),
)

/**
 * Dark counterpart of Light, setting the same roles; unset roles keep the darkColorScheme
 * defaults.
 */
private val Dark = darkColorScheme(
    primary = Color(0xFFB6D8BD),
    onPrimary = Color(0xFF173124),
    primaryContainer = Color(0xFF293E32),
    onPrimaryContainer = Color(0xFFE1EFE3),
    secondary = Color(0xFFB1C7B6),
    onSecondary = Color(0xFF173124),
    secondaryContainer = Color(0xFF354D3E),
    onSecondaryContainer = Color(0xFFE1EFE3),
    background = Color(0xFF141C1A),
    onBackground = Color(0xFFE4EEE7),
    surface = Color(0xFF202B27),
    onSurface = Color(0xFFE4EEE7),
    surfaceVariant = Color(0xFF293C31),
    onSurfaceVariant = Color(0xFFA6BDB0),
    outline = Color(0xFF82988A),
    outlineVariant = Color(0xFF34483E),
)

@Composable
fun RalberelTheme(mode: String, content: @Composable () -> Unit) {
    // The match is case-sensitive, so any other string, such as "system" or "Dark", follows the
    // device's dark-mode setting.
    val dark = when (mode) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }

    val view = LocalView.current
    // Status and navigation bar icons follow the chosen theme
    val updateSystemBars: () -> Unit = remember(view, dark) {
        {
            // If the view's context is not an Activity itself, the safe cast gives null and the
            // bar icons are left as they are.
            val activity = view.context as? Activity
            if (activity != null) {
                WindowCompat.getInsetsController(activity.window, view).apply {
                    // A light bar appearance means dark icons, so a dark theme gets light icons
                    // and stays readable.
                    isAppearanceLightStatusBars = !dark
                    isAppearanceLightNavigationBars = !dark
                }
            }
        }
    }
    // SideEffect runs after each successful composition; remember keyed on view and dark reuses
    // the lambda until either changes.
    SideEffect(updateSystemBars)

    // Only five styles are overridden; every other style keeps the Material default.
    val base = Typography()
    val appTypography = base.copy(
        headlineLarge = base.headlineLarge.copy(
            fontSize = 30.sp, fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.SansSerif,
        ),
        headlineSmall = base.headlineSmall.copy(
            fontSize = 24.sp, fontWeight = FontWeight.Medium,
        ),
        titleLarge = base.titleLarge.copy(fontSize = 20.sp, fontWeight = FontWeight.Medium),
        bodyLarge = base.bodyLarge.copy(fontSize = 16.sp, lineHeight = 25.sp),
        bodyMedium = base.bodyMedium.copy(fontSize = 14.sp, lineHeight = 22.sp),
    )

    MaterialTheme(
        colorScheme = if (dark) Dark else Light,
        typography = appTypography,
        content = content,
    )
}
