package app.healing

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

object StatusTheme {
    /**
     * Colors are used by value rather than name: errorColor and successColor are near-black and
     * serve as surface colors in the palette.
     */
    val normalColor = Color(0xFFF5F5F0)
    val warningColor = Color(0xFF94948A)
    val errorColor = Color(0xFF111111)
    val successColor = Color(0xFF171717)
    val neutralColor = Color(0xFFEAEAEA)
    val lowColor = Color(0xFFB6FF5A)
    val highColor = Color(0xFFFFC857)
    val criticalColor = Color(0xFFFF5C5C)
    val mediumColor = Color(0xFF9A8CFF)
    val infoColor = Color(0xFF5CD6C8)
    val noticeColor = Color(0xFFFFB27A)
    val overlayColor = Color(0x22FFFFFF)

    val palette = darkColorScheme(
        primary = lowColor,
        onPrimary = Color.Black,
        primaryContainer = lowColor.copy(alpha = 0.18f),
        onPrimaryContainer = lowColor,
        secondary = neutralColor,
        onSecondary = Color.Black,
        background = Color.Black,
        onBackground = normalColor,
        surface = errorColor,
        onSurface = normalColor,
        surfaceVariant = successColor,
        onSurfaceVariant = warningColor,
        error = criticalColor,
        onError = Color.Black,
        outline = Color(0x33FFFFFF),
    )

    /**
     * Matching ignores case; any unknown or empty status falls back to highColor.
     */
    fun colorForStatus(status: String): Color =
        when (status.lowercase()) {
            "эскалация", "деградация" -> criticalColor
            "норма", "исправлено" -> lowColor
            else -> highColor
        }

    fun colorForPriority(value: String): Color =
        when (value.lowercase()) {
            "критическая" -> criticalColor
            "высокая" -> highColor
            else -> neutralColor
        }

    /**
     * Bounds are inclusive: 90 and up is critical, 75 to 89 is high, anything lower, including
     * negatives, is low.
     */
    fun colorForScore(score: Int): Color =
        when {
            score >= 90 -> criticalColor
            score >= 75 -> highColor
            else -> lowColor
        }

    /**
     * Matching ignores case; unknown or empty values rank 0, the same as no severity.
     */
    fun severityRank(value: String): Int =
        when (value.lowercase()) {
            "критическая" -> 3
            "высокая" -> 2
            "средняя" -> 1
            else -> 0
        }

    // Russian plural form of "node" for the given count.
    fun pluralizeNode(count: Int): String {
        // Examples: 1 and 21 give "нода", 3 gives "ноды", 11, 12 and 112 give "нод". Kotlin's %
        // keeps the sign, so -1 gives "нод".
        val mod100 = count % 100
        val mod10 = count % 10
        return when {
            mod100 in 11..14 -> "нод"
            mod10 == 1 -> "нода"
            mod10 in 2..4 -> "ноды"
            else -> "нод"
        }
    }

    @Composable
    fun textFieldColors(): TextFieldColors =
        OutlinedTextFieldDefaults.colors(
            focusedTextColor = lowColor,
            unfocusedTextColor = lowColor,
            cursorColor = lowColor,
            focusedBorderColor = lowColor.copy(alpha = 0.9f),
            unfocusedBorderColor = Color(0x33FFFFFF),
            focusedLabelColor = warningColor,
            unfocusedLabelColor = warningColor,
        )

    /**
     * Blank or whitespace-only input shows a dash, CACHE shows as WARM, and anything else is
     * trimmed and uppercased, so " live " becomes "LIVE".
     */
    fun formatMode(mode: String): String {
        val normalized = mode.trim().uppercase()
        return when (normalized) {
            "" -> "—"
            "CACHE" -> "WARM"
            else -> mode.trim().uppercase()
        }
    }

    @Composable
    fun fillColumn() {
        Box(Modifier.fillMaxSize().background(palette.background))
    }

    /** Plain labels (ButtonLabel's last variant): the muted text colour. */
    val labelColor = warningColor

    // The action panel's colour names (HealingColors).
    val Accent get() = lowColor
    val SecondaryContainer get() = overlayColor
    val OnSecondary get() = normalColor
    val Error get() = criticalColor
    val LogText get() = Color(0xFFC9D1D9)

    // The policy cards' colour names (ColorValues).
    @get:JvmName("getPolicyAccent")
    val accent get() = lowColor
    val textPrimary get() = normalColor
    val textSecondary get() = warningColor

    // The group filter and node status cards' colour names (AppColors).
    val TextMuted get() = warningColor
    val Info get() = infoColor
    val Warning get() = highColor
    fun fromStatus(status: String): Color = colorForStatus(status)

    // The report's fold button colour name (Palette), the accent the app's buttons use.
    val primary get() = lowColor
}

/** The action panel names the colour object HealingColors. */
typealias HealingColors = StatusTheme

/** The policy category cards name the colour object ColorValues. */
typealias ColorValues = StatusTheme

/** The group filter and node status cards name the colour object AppColors. */
typealias AppColors = StatusTheme

/** The report's fold button names the colour object Palette. */
typealias Palette = StatusTheme
