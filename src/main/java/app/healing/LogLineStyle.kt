/*
 * Color triple for drawing one log line and its timestamp.
 */
package app.healing

import androidx.compose.ui.graphics.Color

internal data class LogLineStyle(
    val background: Color,
    val text: Color,
    val timestamp: Color,
)
