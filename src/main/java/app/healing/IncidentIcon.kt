package app.healing

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/** Иконка инцидента: треугольник и точки, масштабированные под размер холста. */
class IncidentIcon(
    val badgeRadius: Float, // >0 — прозрачность ореола вокруг точек
    val badgeColor: Long,
) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        // s maps the 64-unit design grid onto the canvas. When the smaller side is 128, s = 2 and the
        // first triangle point (19, 22) is drawn at (38, 44).
        val s = scope.size.minDimension / 64f
        val arrow = Path()
        arrow.moveTo(19f * s, 22f * s)
        arrow.lineTo(44f * s, 23f * s)
        arrow.lineTo(31f * s, 43f * s)
        arrow.close()
        val iconColor = StatusTheme.lowColor
        scope.drawPath(arrow, iconColor.copy(alpha = 0.7f), style = Stroke(3.5f * s, cap = StrokeCap.Round, join = StrokeJoin.Round))
        // Ореол вокруг двух точек.
        if (badgeRadius > 0f) {
            // The halo is drawn only when badgeRadius is above zero. It comes before the dots, so
            // the dots drawn later cover its centre.
            val haloColor = iconColor.copy(alpha = badgeRadius)
            val haloRadius = 11f * s
            scope.drawCircle(haloColor, haloRadius, IncidentsUi.scaledOffset(s, 18f, 20f))
            scope.drawCircle(haloColor, haloRadius, IncidentsUi.scaledOffset(s, 31f, 45f))
        }
        val dotRadius = 7f * s
        scope.drawCircle(iconColor, dotRadius, IncidentsUi.scaledOffset(s, 18f, 20f))
        val lightColor = Color(0xFFF4F4F1)
        val smallRadius = 6f * s
        scope.drawCircle(lightColor, smallRadius, IncidentsUi.scaledOffset(s, 45f, 22f))
        scope.drawCircle(iconColor, dotRadius, IncidentsUi.scaledOffset(s, 31f, 45f))
        // Нижняя правая точка цвета badgeColor с обводкой.
        val bottomRight = IncidentsUi.scaledOffset(s, 47f, 47f)
        scope.drawCircle(Color(badgeColor), smallRadius, bottomRight)
        // The outline is drawn after the badgeColor fill at the same centre and radius, so the
        // stroke lies on top of the fill's edge.
        scope.drawCircle(iconColor, smallRadius, bottomRight, style = Stroke(3f * s))
    }
}
