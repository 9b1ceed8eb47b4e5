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

/**
 * The bridge settings' route status from the route message the root screen builds: a fallback
 * route (the message says so) is shown as reserve in the high colour, the preferred one as main.
 */
fun routeStateUi(routeMessage: String): RouteStateUi =
    if (routeMessage.trimEnd().endsWith("(fallback).")) {
        RouteStateUi("РЕЗЕРВНЫЙ", routeMessage, StatusTheme.highColor)
    } else {
        RouteStateUi("ОСНОВНОЙ", routeMessage, StatusTheme.lowColor)
    }
