package app.healing

import androidx.compose.ui.graphics.Color

/**
 * Display form of a route's state: label, explanatory message and colour.
 */
data class RouteStateUi(
    val label: String,
    val message: String,
    val color: Color
)
