package app.healing

/** Иконка инцидента: треугольник и точки, масштабированные под размер холста. */
class IncidentIcon(
    val badgeRadius: Float, // >0 — прозрачность ореола вокруг точек
    val badgeColor: Long,
) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        val scope = p1 as n0.d_2
        // s maps the 64-unit design grid onto the canvas. When k0.f_2.c returns 128, s = 2 and the
        // first triangle point (19, 22) is drawn at (38, 44).
        val s = (k0.f_2.c(scope.b()) / 64f)
        val arrow = l0.I_2.g()
        arrow.a.moveTo(19f * s, 22f * s)
        arrow.a.lineTo(44f * s, 23f * s)
        arrow.a.lineTo(31f * s, 43f * s)
        arrow.a.close()
        val bg = Palette.bg
        scope.E(arrow, l0.s_2.b(0.7f, bg), 1.0f, n0.h_2(3.5f * s, 1, 1, null, 18), null, 3)
        // Ореол вокруг двух точек.
        if (badgeRadius > 0f) {
            // The halo is drawn only when badgeRadius is above zero. It comes before the dots, so
            // the dots drawn later cover its centre.
            val haloColor = l0.s_2.b(badgeRadius, bg)
            val haloRadius = 11f * s
            n0.d_2.o0(scope, haloColor, haloRadius, IncidentsUi.scaledOffset(s, 18f, 20f), null, 120)
            n0.d_2.o0(scope, l0.s_2.b(badgeRadius, bg), haloRadius, IncidentsUi.scaledOffset(s, 31f, 45f), null, 120)
        }
        val dotRadius = 7f * s
        n0.d_2.o0(scope, bg, dotRadius, IncidentsUi.scaledOffset(s, 18f, 20f), null, 120)
        val lightColor = l0.I_2.c(0xFFF4F4F1)
        val smallRadius = 6f * s
        n0.d_2.o0(scope, lightColor, smallRadius, IncidentsUi.scaledOffset(s, 45f, 22f), null, 120)
        n0.d_2.o0(scope, bg, dotRadius, IncidentsUi.scaledOffset(s, 31f, 45f), null, 120)
        // Нижняя правая точка цвета badgeColor с обводкой.
        val bottomRight = IncidentsUi.scaledOffset(s, 47f, 47f)
        n0.d_2.o0(scope, badgeColor, smallRadius, bottomRight, null, 120)
        // The outline is drawn after the badgeColor fill at the same centre and radius, so the
        // stroke lies on top of the fill's edge.
        n0.d_2.o0(scope, bg, smallRadius, IncidentsUi.scaledOffset(s, 47f, 47f), n0.h_2(3f * s, 0, 0, null, 30), 104)
    }
}
