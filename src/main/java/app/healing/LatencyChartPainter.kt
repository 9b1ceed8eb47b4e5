/*
 * Draws a latency line chart as a DrawScope lambda: five horizontal grid lines, then the points as
 * a dotted path, then an optional highlighted sample. The points are spaced over pointCount, while
 * the highlight is spaced over maxIndex and takes its height from samples instead of points. All
 * heights go through chartY inside an 8px margin at the top and bottom.
 */
package app.healing

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

internal class LatencyChartPainter(
    private val points: List<Int>,
    private val lineColor: Color,
    private val highlightIndex: Int?,
    private val pointCount: Int,
    private val maxIndex: Int,
    private val samples: List<Int>
) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        with(scope) {
            val width = size.width
            val height = size.height
            // 8px padding above and below the chart area
            val chartHeight = height - 2 * 8f
            listOf(0f, 0.25f, 0.5f, 0.75f, 1f).forEach { step ->
                val y = 8f + (chartHeight * step)
                drawLine(
                    Color(0x14FFFFFF),
                    start = Offset(0f, y),
                    end = Offset(width, y),
                    strokeWidth = 1f
                )
            }
            val linePath = Path()
            points.forEachIndexed { index, value ->
                val x = if (pointCount <= 1) 0f else width * index / (pointCount - 1)
                if (index == 0) {
                    linePath.moveTo(x, chartY(value, chartHeight))
                } else {
                    linePath.lineTo(x, chartY(value, chartHeight))
                }
            }
            drawPath(
                path = linePath,
                color = lineColor,
                style = Stroke(width = 3.5f, cap = StrokeCap.Round, pathEffect = PathEffect.dashPathEffect(floatArrayOf(0f, 5.5f), 0f))
            )
            // An index outside 0 until maxIndex draws nothing; samples must hold at least maxIndex
            // values, or the lookup below fails.
            highlightIndex?.takeIf { it in 0 until maxIndex }?.let { selected ->
                val x = if (maxIndex <= 1) 0f else width * selected / (maxIndex - 1)
                drawLine(
                    lineColor.copy(alpha = 0.5f),
                    start = Offset(x, 8f),
                    end = Offset(x, height - 8f),
                    strokeWidth = 1.2f,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f), 0f)
                )
                val y = chartY(samples[selected], chartHeight)
                // A faint 18px halo goes under the solid 6px dot.
                drawCircle(lineColor.copy(alpha = 0.18f), radius = 18f, center = Offset(x, y))
                drawCircle(lineColor, radius = 6f, center = Offset(x, y))
            }
        }
    }
}
