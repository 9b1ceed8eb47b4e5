package app.healing

/** Сводка инцидентов: заголовок и три счётчика (открыто / исправлено / всего). */
class IncidentSummary(val verdict: ReportVerdict, val dotColor: Long) : (Any?, Any?) -> Unit {
    override fun invoke(p1: Any?, p2: Any?) {
        val composer = p1 as S.p_2
        // The body is skipped through composer.P() only when the low two bits of p2 equal 2 and
        // composer.B() is true. Any other flag value composes the full summary.
        if (((p2 as Number).toInt() and 3) == 2 && composer.B()) {
            composer.P()
        } else {
            val rowArrangement = D.j_2.a
            val columnSpacing = D.g_2(12f)
            val modifier = e0.l_2.a
            val columnPolicy = D.t.a(columnSpacing, e0.b_2.p, composer, 6)
            val columnKey = composer.P
            val columnLocals = composer.m()
            val columnModifier = e0.a_2.d(composer, modifier)
            val nodeFactory = z0.j_2.b
            // Every container below uses the same sequence: Y opens the node, l(nodeFactory)
            // creates it when composer.O is set, and h0 reuses it otherwise. Then the policy,
            // locals, key and modifier are applied.
            composer.Y()
            val setPolicy = z0.j_2.f
            val setLocals = z0.j_2.e
            val setKey = z0.j_2.g
            if (composer.O) {
                composer.l(nodeFactory)
            } else {
                composer.h0()
            }
            val setModifier = z0.j_2.d
            S.d_2.X(setPolicy, composer, columnPolicy)
            S.d_2.X(setLocals, composer, columnLocals)
            // The key is written only on first insertion or when it differs from composer.K().
            // This avoids rewriting an unchanged value.
            if (composer.O || columnKey != composer.K()) {
                kotlin.jvm.internal.j_2.l(columnKey, composer, columnKey, setKey)
            }
            S.d_2.X(setModifier, composer, columnModifier)
            val rowAlignment = e0.b_2.n
            val rowPolicy = D.h0_2.b(D.j_2.a, rowAlignment, composer, 48)
            val rowKey = composer.P
            val rowLocals = composer.m()
            val rowModifier = e0.a_2.d(composer, modifier)
            composer.Y()
            if (composer.O) {
                composer.l(nodeFactory)
            } else {
                composer.h0()
            }
            S.d_2.X(setPolicy, composer, rowPolicy)
            S.d_2.X(setLocals, composer, rowLocals)
            if (composer.O || rowKey != composer.K()) {
                kotlin.jvm.internal.j_2.l(rowKey, composer, rowKey, setKey)
            }
            S.d_2.X(setModifier, composer, rowModifier)
            val dotModifier = U0.q_2.i(androidx.compose.foundation.layout.c_2.k(modifier, 10f), I.e_2.a)
            val backgroundShape = l0.I_2.a
            D.p_2.a(androidx.compose.foundation.a_2.b(dotModifier, dotColor, backgroundShape), composer, 0)
            val report = verdict
            val titleColor = Palette.text
            val typographyLocal = P.P0_2.a
            val titleStyle = (composer.k(typographyLocal) as P.O0_2).h
            val titleWeight = N0.k.i
            val titleModifier = androidx.compose.foundation.layout.a_2.m(modifier, 10f, 0.0f, 0.0f, 14)
            P.J0_2.b(report.title, titleModifier, titleColor, 0L, null, titleWeight, null, 0L, null, null, 0L, 0, false, 0, 0, null, titleStyle, composer, 197040, 0, 65496)
            composer.p(true)
            val statsSpacing = D.g_2(8f)
            val statsModifier = androidx.compose.foundation.layout.c_2.d(modifier, 1.0f)
            val statsPolicy = D.h0_2.b(statsSpacing, e0.b_2.m, composer, 6)
            val statsKey = composer.P
            val statsLocals = composer.m()
            val statsRowModifier = e0.a_2.d(composer, statsModifier)
            composer.Y()
            if (composer.O) {
                composer.l(nodeFactory)
            } else {
                composer.h0()
            }
            S.d_2.X(setPolicy, composer, statsPolicy)
            S.d_2.X(setLocals, composer, statsLocals)
            if (composer.O || statsKey != composer.K()) {
                kotlin.jvm.internal.j_2.l(statsKey, composer, statsKey, setKey)
            }
            S.d_2.X(setModifier, composer, statsRowModifier)
            val openCount = report.openCount
            // Only the open count uses plain toString, and it switches to the alert colour when
            // above zero. The other two counts go through ReportFormat.formatCount.
            IncidentsUi.StatCell("ОТКРЫТО", openCount.toString(), if (openCount > 0) Palette.alert else Palette.bg, D.k0_2.a(1.0f), null, composer, 6)
            IncidentsUi.StatCell("ИСПРАВЛЕНО", ReportFormat.formatCount(report, report.fixedCount), Palette.bg, D.k0_2.a(1.0f), null, composer, 390)
            IncidentsUi.StatCell("ВСЕГО", ReportFormat.formatCount(report, report.totalCount), Palette.neutral, D.k0_2.a(1.0f), null, composer, 390)
            // This closes the stats row. The truncation note that follows belongs to the column,
            // not the row.
            composer.p(true)
            composer.U(-1310261705)
            if (report.truncated) {
                P.J0_2.b(
                    "Считаны последние 100 инцидентов — более старые в истории.",
                    null,
                    Palette.muted,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    (composer.k(typographyLocal) as P.O0_2).o,
                    composer,
                    384,
                    0,
                    65530,
                )
            }
            composer.p(false)
            composer.p(true)
        }
    }
}
