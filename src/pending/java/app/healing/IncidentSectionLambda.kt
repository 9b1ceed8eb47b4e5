package app.healing

import java.net.URL
import java.util.ArrayList
import java.util.Locale

/**
 * Picks one content block per kind: 0 is the fix confirmation counted from an ArrayList, 1 a
 * bullet list, 2 the QR address warning, 3 a LogSection, and anything else the analysis block of a
 * FleetState. payload must have the type its kind casts to, or invoke throws ClassCastException.
 */
class IncidentSectionLambda(@JvmField val kind: Int, @JvmField val payload: Any?) : D2.e_2 {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(first: Any?, second: Any?): Any? = when (kind) {
        0 -> {
            val composer = first as S.p_2
            // Every branch uses this guard. It draws when the low two bits of second are not 2 or
            // composer.B() is false; otherwise it only calls composer.P().
            if (((second as Number).toInt() and 3) != 2 || !composer.B()) {
                // The count is the list size, so a null payload fails the cast instead of showing
                // zero.
                P.J0_2.b(
                    "Агент выполнит предложенный фикс по ${(payload as ArrayList<*>).size} инцидентам. Действие рискованное, отменить нельзя.",
                    null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070,
                )
            } else {
                composer.P()
            }
            Unit
        }
        1 -> {
            val composer = first as S.p_2
            if (((second as Number).toInt() and 3) != 2 || !composer.B()) {
                AppHelpers.BulletSection("Что сделать", payload as List<*>, composer, 0)
            } else {
                composer.P()
            }
            Unit
        }
        2 -> {
            val composer = first as S.p_2
            if (((second as Number).toInt() and 3) != 2 || !composer.B()) {
                val normalized = AppHelpers.normalizeServerUrl(payload as String)
                // Shows only scheme, host and a non-default port; falls back to the whole address.
                val cleanHost = runCatching {
                    val url = URL(normalized)
                    // java.net.URL reports -1 for an absent port, so only an explicit non-default
                    // one survives: an explicit 443 on https is dropped, an explicit 8080 is kept.
                    // Path, query and user info are never shown.
                    val port = if (url.port > 0 && url.port != url.defaultPort) ":" + url.port else ""
                    url.protocol + "://" + url.host + port
                }.getOrDefault(normalized)
                P.J0_2.b(
                    "Адрес из QR-кода: ${cleanHost}\nПодключайтесь, только если это ваш адрес WarpFleet.",
                    null, WarpFleetColors.violet, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer,
                    384, 0, 131066,
                )
            } else {
                composer.P()
            }
            Unit
        }
        3 -> {
            val composer = first as S.p_2
            if (((second as Number).toInt() and 3) != 2 || !composer.B()) {
                val baseModifier = e0.l_2.a
                val gap = 12f
                val start = e0.b_2.p
                // The column spaces children by gap (12); the same value is reused as padding in
                // every line box below.
                val columnPolicy = D.t.a(D.g_2(gap), start, composer, 6)
                val columnKey = composer.P
                val columnLocals = composer.m()
                val columnModifier = e0.a_2.d(composer, baseModifier)
                val nodeFactory = z0.j_2.b
                composer.Y()
                if (composer.O) {
                    composer.l(nodeFactory)
                } else {
                    composer.h0()
                }
                val setMeasurePolicy = z0.j_2.f
                S.d_2.X(setMeasurePolicy, composer, columnPolicy)
                val setLocals = z0.j_2.e
                S.d_2.X(setLocals, composer, columnLocals)
                val setKeyHash = z0.j_2.g
                if (composer.O || composer.K() != columnKey) {
                    kotlin.jvm.internal.j_2.l(columnKey, composer, columnKey, setKeyHash)
                }
                val setModifier = z0.j_2.d
                S.d_2.X(setModifier, composer, columnModifier)
                val rowPolicy = D.h0_2.b(D.j_2.a, e0.b_2.n, composer, 48)
                val rowKey = composer.P
                val rowLocals = composer.m()
                val rowModifier = e0.a_2.d(composer, baseModifier)
                // This row ends at the first composer.p(true) after StatusBadge. The column opened
                // above stays open until the last p(true) of this branch.
                composer.Y()
                if (composer.O) {
                    composer.l(nodeFactory)
                } else {
                    composer.h0()
                }
                S.d_2.X(setMeasurePolicy, composer, rowPolicy)
                S.d_2.X(setLocals, composer, rowLocals)
                if (composer.O || composer.K() != rowKey) {
                    kotlin.jvm.internal.j_2.l(rowKey, composer, rowKey, setKeyHash)
                }
                S.d_2.X(setModifier, composer, rowModifier)
                val log = payload as LogSection
                val title = log.title
                val titleColor = WarpFleetColors.cyan
                val typographyKey = P.P0_2.a
                val titleStyle = (composer.k(typographyKey) as P.O0_2).h
                P.J0_2.b(
                    title, D.k0_2.a(1.0f), titleColor, 0L, null, N0.k.i, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                    titleStyle, composer, 196992, 0, 65496,
                )
                val status = log.status
                // The check is case-sensitive plain substring: "active" and also "inactive" give
                // green, while "Active" or any other status gives yellow.
                AppHelpers.StatusBadge(status, if (status.contains("active")) WarpFleetColors.green else WarpFleetColors.yellow, composer, 0)
                composer.p(true)
                val muted = WarpFleetColors.violet
                val bodyStyle = (composer.k(typographyKey) as P.O0_2).l
                val monospace = N0.q_2.c
                P.J0_2.b(
                    log.subtitle, null, muted, 0L, null, null, monospace, 0L, null, null, 0L, 0, false, 0, 0, null, bodyStyle,
                    composer, 384, 0, 65466,
                )
                // Paired with the composer.p(false) right after the empty check. The loop has its
                // own U/p(false) pair, so move each pair together.
                composer.U(-1856798669)
                val lines = log.lines
                // An empty list shows one placeholder at 60% of the muted colour, and the loop
                // then draws nothing.
                if (lines.isEmpty()) {
                    P.J0_2.b(
                        "Нет строк в этой секции.",
                        null, l0.s_2.b(0.6f, muted), 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                        null, (composer.k(typographyKey) as P.O0_2).l, composer, 390, 0, 65530,
                    )
                }
                composer.p(false)
                composer.U(-1856790341)
                for (line in lines as List<String>) {
                    val normalized = line.lowercase(Locale.getDefault())
                    // Colours each line by the first keyword group it mentions.
                    val tone = when {
                        // The first matching group wins, by plain substring. A line with both
                        // "warn" and "failed" is red, and "unhealthy" counts as green because it
                        // contains "healthy".
                        normalized.contains("error") || normalized.contains("failed") || normalized.contains("panic") || normalized.contains("critical") -> WarpFleetColors.red.let { color -> Tone(l0.s_2.b(0.12f, color), color, l0.s_2.b(0.78f, color)) }
                        normalized.contains("warn") || normalized.contains("warning") || normalized.contains("timeout") || normalized.contains("blocked") -> WarpFleetColors.yellow.let { color -> Tone(l0.s_2.b(0.12f, color), color, l0.s_2.b(0.78f, color)) }
                        normalized.contains("active") || normalized.contains("started") || normalized.contains("healthy") || normalized.contains("completed") -> WarpFleetColors.green.let { color -> Tone(l0.s_2.b(0.1f, color), color, l0.s_2.b(0.78f, color)) }
                        else -> WarpFleetColors.lime.let { color -> Tone(l0.s_2.b(0.08f, color), color, l0.s_2.b(0.88f, WarpFleetColors.violet)) }
                    }
                    // Trimming first means the first space is never at index 0. A line with no
                    // space (-1) or whose first space is past index 40 stays whole.
                    val parsed = line.trim()
                    // Splits off a leading token that looks like a timestamp.
                    val (timestamp, message) = when {
                        // Blank lines give two empty parts, and the fallback below then shows the
                        // untrimmed line.
                        parsed.isBlank() -> "" to ""
                        else -> {
                            val separatorIndex = parsed.indexOf(' ')
                            if (separatorIndex in 1..40) {
                                val possibleTime = parsed.substring(0, separatorIndex)
                                // Any token with a digit and one of "T", "-" or ":" qualifies, so
                                // "build-7 failed" splits into "build-7" and "failed". Only a
                                // space separates; a tab does not.
                                if (possibleTime.any(Char::isDigit) && (possibleTime.contains("T") || possibleTime.contains("-") || possibleTime.contains(":"))) {
                                    possibleTime to parsed.substring(separatorIndex + 1).trim()
                                } else {
                                    "" to parsed
                                }
                            } else {
                                "" to parsed
                            }
                        }
                    }
                    val boxModifier = androidx.compose.foundation.layout.a_2.j(
                        androidx.compose.foundation.a_2.b(
                            U0.q_2.i(androidx.compose.foundation.layout.c_2.d(baseModifier, 1.0f), I.e_2.a(8f)),
                            tone.background,
                            l0.I_2.a,
                        ),
                        gap,
                        10f,
                    )
                    val boxPolicy = D.p_2.e(e0.b_2.d, false)
                    val boxKey = composer.P
                    val boxLocals = composer.m()
                    val boxMaterialized = e0.a_2.d(composer, boxModifier)
                    composer.Y()
                    if (composer.O) {
                        composer.l(nodeFactory)
                    } else {
                        composer.h0()
                    }
                    S.d_2.X(setMeasurePolicy, composer, boxPolicy)
                    S.d_2.X(setLocals, composer, boxLocals)
                    if (composer.O || composer.K() != boxKey) {
                        kotlin.jvm.internal.j_2.l(boxKey, composer, boxKey, setKeyHash)
                    }
                    S.d_2.X(setModifier, composer, boxMaterialized)
                    val linePolicy = D.t.a(D.g_2(4f), start, composer, 6)
                    val lineKey = composer.P
                    val lineLocals = composer.m()
                    val lineModifier = e0.a_2.d(composer, baseModifier)
                    composer.Y()
                    if (composer.O) {
                        composer.l(nodeFactory)
                    } else {
                        composer.h0()
                    }
                    S.d_2.X(setMeasurePolicy, composer, linePolicy)
                    S.d_2.X(setLocals, composer, lineLocals)
                    if (composer.O || composer.K() != lineKey) {
                        kotlin.jvm.internal.j_2.l(lineKey, composer, lineKey, setKeyHash)
                    }
                    S.d_2.X(setModifier, composer, lineModifier)
                    composer.U(-1022720063)
                    // Without a split-off token no timestamp text is emitted, and the message
                    // becomes the first child of the 4-spaced column.
                    if (timestamp.isNotBlank()) {
                        val timestampStyle = (composer.k(P.P0_2.a) as P.O0_2).o
                        P.J0_2.b(
                            timestamp, null, tone.text, 0L, null, null, monospace, 0L, null, null, 0L, 0, false, 0, 0, null,
                            timestampStyle, composer, 0, 0, 65466,
                        )
                    }
                    composer.p(false)
                    // message is blank only for a blank line. The row still renders with the
                    // original text, so it keeps its place in the list.
                    val shown = message.ifBlank { line }
                    val messageStyle = (composer.k(P.P0_2.a) as P.O0_2).l
                    P.J0_2.b(
                        shown, null, tone.border, 0L, null, null, monospace, 0L, null, null, 0L, 0, false, 0, 0, null,
                        messageStyle, composer, 0, 0, 65466,
                    )
                    // The first call closes the line column and the second closes the line box;
                    // each opens with its own Y() in this iteration.
                    composer.p(true)
                    composer.p(true)
                }
                composer.p(false)
                composer.p(true)
            } else {
                composer.P()
            }
            Unit
        }
        else -> {
            val composer = first as S.p_2
            if (((second as Number).toInt() and 3) != 2 || !composer.B()) {
                val baseModifier = e0.l_2.a
                val columnPolicy = D.t.a(D.g_2(12f), e0.b_2.p, composer, 6)
                val columnKey = composer.P
                val columnLocals = composer.m()
                val columnModifier = e0.a_2.d(composer, baseModifier)
                val nodeFactory = z0.j_2.b
                composer.Y()
                if (composer.O) {
                    composer.l(nodeFactory)
                } else {
                    composer.h0()
                }
                S.d_2.X(z0.j_2.f, composer, columnPolicy)
                S.d_2.X(z0.j_2.e, composer, columnLocals)
                val setKeyHash = z0.j_2.g
                if (composer.O || composer.K() != columnKey) {
                    kotlin.jvm.internal.j_2.l(columnKey, composer, columnKey, setKeyHash)
                }
                S.d_2.X(z0.j_2.d, composer, columnModifier)
                AppHelpers.SectionHeader("Анализ", composer, 6)
                val analysis = (payload as FleetState).snapshot.analysis
                var primary = analysis.summary.takeIf { it.isNotBlank() } ?: "Анализ пока не собран."
                val details = analysis.details.takeIf { it.isNotBlank() }
                // Risk appears only together with details, and blank parts are dropped before
                // joining. Summary "A", risk "high" and details "D" give "A Риск: high. D"; with
                // risk blank the result is "A D". With details blank only the summary, or its
                // placeholder, is shown.
                if (details != null) {
                    val risk = analysis.risk.takeIf { it.isNotBlank() }?.let { "Риск: $it." }.orEmpty()
                    primary = listOf(primary, risk, details).filter(String::isNotBlank).joinToString(" ")
                }
                AppHelpers.LabeledBlock("ХРАНИЛИЩЕ", primary, androidx.compose.foundation.layout.c_2.d(baseModifier, 1.0f), composer, 390)
                composer.p(true)
            } else {
                composer.P()
            }
            Unit
        }
    }
}
