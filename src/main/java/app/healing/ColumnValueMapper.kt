/*
 * One Function1 whose constructor kind chooses among unrelated conversions: sort keys for a
 * ServerState, titles, CSV quoting, a notification id and a dot grid drawn on a DrawScope. Each
 * branch casts its argument to the type it expects, so a mismatched value throws
 * ClassCastException. Every kind outside 0..15 falls to the drawing branch.
 */
package app.healing

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

class ColumnValueMapper(val kind: Int) :
    Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any? {
        return when (kind) {
            // Health rank: 0 when the health text starts with "Недоступен", 1 with "Деградация", 2
            // otherwise. The prefixes match case-sensitively.
            0 -> {
                val state = value as ServerState
                val health = state.health
                when {
                    health.startsWith("Недоступен") -> 0
                    health.startsWith("Деградация") -> 1
                    else -> 2
                }
            }

            1 -> {
                val state = value as ServerState
                val source = state.dataSource
                val transport = source.transportStatus.lowercase()
                val metrics = source.metricsSource.orEmpty().lowercase()
                val incidents = source.incidentsSource.orEmpty().lowercase()
                var i = 0
                // The first match wins, and transport and text checks are interleaved. Transport
                // "LIVE" with metrics "Bridge Cache" ranks 2, because the cache check comes before
                // "live". Transport "cold" with null metrics and incidents "Bridge timeout" ranks
                // 1. Offline and fallback rank 0, and no match ranks 2.
                when {
                    transport == "offline" -> {}
                    transport == "fallback" -> {}
                    transport == "stale" -> {
                        i++
                    }

                    transport == "warm" -> {
                        i += 2
                    }

                    metrics.contains("bridge cache") -> {
                        i += 2
                    }

                    transport == "live" -> {
                        i += 3
                    }

                    metrics.contains("live ssh") -> {
                        i += 3
                    }

                    incidents.contains("bridge timeout") -> {
                        i++
                    }

                    else -> {
                        i += 2
                    }
                }
                i
            }

            // Negated count: 3 unresolved incidents give -3, which sorts ahead of 1 (-1) in
            // ascending order; none gives 0.
            2 -> {
                val state = value as ServerState
                var unresolved = 0
                for (incident in state.incidents) if (IncidentStatus.isUnresolved(
                        incident.status
                    )
                ) ++unresolved
                -unresolved
            }

            3 -> {
                val state = value as ServerState
                state.name.lowercase()
            }

            4 -> {
                // Integer division truncates toward zero: 17 gives 2, -9 gives -1.
                value as Int
                value / 8
            }

            5 -> {
                val match = value as MatchResult
                match.value
            }

            6 -> {
                value as Boolean
                Unit
            }

            7 -> {
                value as String
                // The string is ignored. Each call advances the shared counter and adds 10000, so
                // a counter at 4 yields 10005.
                IncidentNotifications.pendingIntentIdCounter
                    .incrementAndGet() + 10000
            }

            8 -> {
                @Suppress("UNCHECKED_CAST")
                val pair = value as Pair<String, String>
                pair.first + " " + pair.second
            }

            9 -> {
                val incident = value as IncidentState
                incident.problemClass
            }

            10 -> {
                // Each element passes through the kind 12 quoting, so each element must be a
                // String. The list ["a", "=1"] becomes "a","'=1" with every cell quoted.
                val list = value as List<*>
                list.joinToString(
                    ",",
                    transform = ColumnValueMapper(12) as (Any?) -> CharSequence
                )
            }

            11 -> {
                val section = value as LogSectionState
                section.title
            }

            // =SUM(A1) becomes "'=SUM(A1)", say "hi" becomes "say ""hi""", and an empty string
            // becomes just two quotes.
            12 -> {
                value as String
                // CSV cell: formula-like values get a leading quote, inner quotes are doubled
                val safeValue = if (value.isNotEmpty() && value[0] in "=+-@\t\r") "'$value" else value
                "\"" + safeValue.replace("\"", "\"\"") + "\""
            }

            13 -> {
                val flow = value as ServiceFlowUi
                flow.title
            }

            14 -> {
                value as String
                Unit
            }

            15 -> {
                value as String
                Unit
            }

            else -> {
                // Dots of radius 1.2 px every 32 dp from the top-left corner. At density 1 on a
                // 100 px wide area, columns fall at 0, 32, 64 and 96; a zero-sized scope draws
                // nothing.
                val scope = value as DrawScope
                val step = scope.run { 32.dp.toPx() }
                var x = 0.0f
                while (x < scope.size.width) {
                    var y = 0.0f
                    while (y < scope.size.height) {
                        val center = Offset(x, y)
                        scope.drawCircle(StatusTheme.overlayColor, 1.2f, center)
                        y += step
                    }
                    x += step
                }
                Unit
            }
        }
    }
}
