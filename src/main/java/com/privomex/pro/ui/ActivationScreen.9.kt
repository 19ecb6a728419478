package com.privomex.pro.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp

/**
 * Draws each icon from fractions of the canvas size, so it scales with iconSize. x uses w and y
 * uses h, so a non-square size stretches the shapes.
 */
@Composable
private fun ActivationGlyph(icon: ActivationIcon, tint: Color, iconSize: Dp) {
    // Used only by the keyhole, which is painted over the lock body. Below half tint alpha it gets
    // alpha 0, so a faded lock shows a solid body with no keyhole.
    val baseColor = Color(0xFF231A06)
    Canvas(Modifier.size(iconSize)) {
        val w = size.width
        val h = size.height
        // Stroke width follows the width: a 100 px canvas gives a 9 px stroke.
        val stroke = w * 0.09f

        when (icon) {
            // Order matters here: the keyhole must come after the body or the body would cover it.
            ActivationIcon.LOCK -> {
                // Shackle
                drawArc(
                    color = tint,
                    startAngle = 180f,
                    sweepAngle = 180f,
                    useCenter = false,
                    topLeft = Offset(w * 0.28f, h * 0.10f),
                    size = Size(w * 0.44f, h * 0.50f),
                    style = Stroke(width = stroke, cap = StrokeCap.Round)
                )
                // Body
                drawRoundRect(
                    color = tint,
                    topLeft = Offset(w * 0.18f, h * 0.42f),
                    size = Size(w * 0.64f, h * 0.48f),
                    cornerRadius = CornerRadius(w * 0.10f, w * 0.10f)
                )
                // Keyhole
                drawCircle(
                    color = baseColor.copy(alpha = if (tint.alpha < 0.5f) 0f else 0.85f),
                    radius = w * 0.055f,
                    center = Offset(w * 0.5f, h * 0.62f)
                )
                // Centred on the keyhole circle (0.478 + 0.044 / 2 = 0.5) and starting inside its
                // radius, so the slot joins the circle.
                drawRoundRect(
                    color = baseColor.copy(alpha = if (tint.alpha < 0.5f) 0f else 0.85f),
                    topLeft = Offset(w * 0.478f, h * 0.64f),
                    size = Size(w * 0.044f, h * 0.15f),
                    cornerRadius = CornerRadius(w * 0.02f, w * 0.02f)
                )
            }
            ActivationIcon.CLIPBOARD -> {
                drawRoundRect(
                    color = tint,
                    topLeft = Offset(w * 0.20f, h * 0.16f),
                    size = Size(w * 0.60f, h * 0.72f),
                    cornerRadius = CornerRadius(stroke, stroke),
                    style = Stroke(width = stroke)
                )
                // The filled clip spans 0.07–0.23 of the height, so it straddles the outline's top
                // edge at 0.16.
                drawRoundRect(
                    color = tint,
                    topLeft = Offset(w * 0.38f, h * 0.07f),
                    size = Size(w * 0.24f, h * 0.16f),
                    cornerRadius = CornerRadius(w * 0.05f, w * 0.05f)
                )
                // Lines
                drawLine(tint, Offset(w * 0.34f, h * 0.50f), Offset(w * 0.66f, h * 0.50f), strokeWidth = stroke)
                drawLine(tint, Offset(w * 0.34f, h * 0.68f), Offset(w * 0.58f, h * 0.68f), strokeWidth = stroke)
            }
            ActivationIcon.BACK -> {
                // The shaft stops at 0.20, just short of the head's tip at 0.18. The head's round
                // join covers the gap.
                drawLine(tint, Offset(w * 0.82f, h * 0.50f), Offset(w * 0.20f, h * 0.50f), strokeWidth = stroke)
                val p = Path().apply {
                    moveTo(w * 0.44f, h * 0.22f)
                    lineTo(w * 0.18f, h * 0.50f)
                    lineTo(w * 0.44f, h * 0.78f)
                }
                drawPath(p, tint, style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
            ActivationIcon.MONITOR -> {
                drawRoundRect(
                    color = tint,
                    topLeft = Offset(w * 0.12f, h * 0.16f),
                    size = Size(w * 0.76f, h * 0.54f),
                    cornerRadius = CornerRadius(w * 0.08f, w * 0.08f),
                    style = Stroke(width = stroke)
                )
                // The stand ends at 0.86, inside the base line's stroke at 0.87, so the two join.
                drawLine(tint, Offset(w * 0.5f, h * 0.70f), Offset(w * 0.5f, h * 0.86f), strokeWidth = stroke)
                drawLine(tint, Offset(w * 0.30f, h * 0.87f), Offset(w * 0.70f, h * 0.87f), strokeWidth = stroke)
            }
            ActivationIcon.SHIELD -> {
                // The outline mirrors about x = 0.5 (0.15/0.85, 0.20/0.80, 0.24/0.76).
                val shield = Path().apply {
                    moveTo(w * 0.50f, h * 0.08f)
                    lineTo(w * 0.85f, h * 0.24f)
                    lineTo(w * 0.80f, h * 0.58f)
                    quadraticBezierTo(w * 0.76f, h * 0.78f, w * 0.50f, h * 0.92f)
                    quadraticBezierTo(w * 0.24f, h * 0.78f, w * 0.20f, h * 0.58f)
                    lineTo(w * 0.15f, h * 0.24f)
                    close()
                }
                drawPath(shield, tint, style = Stroke(width = stroke, join = StrokeJoin.Round))
                val c = Path().apply {
                    moveTo(w * 0.34f, h * 0.50f)
                    lineTo(w * 0.45f, h * 0.62f)
                    lineTo(w * 0.68f, h * 0.36f)
                }
                drawPath(c, tint, style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
            ActivationIcon.KEY -> {
                drawCircle(tint, radius = w * 0.16f, center = Offset(w * 0.30f, h * 0.35f), style = Stroke(width = stroke))
                // On a square canvas the shaft starts about 0.17 from the bow's centre, close to
                // its 0.16 radius, so it leaves from the ring's edge.
                drawLine(tint, Offset(w * 0.42f, h * 0.47f), Offset(w * 0.84f, h * 0.87f), strokeWidth = stroke)
                drawLine(tint, Offset(w * 0.66f, h * 0.70f), Offset(w * 0.76f, h * 0.60f), strokeWidth = stroke)
                drawLine(tint, Offset(w * 0.75f, h * 0.79f), Offset(w * 0.84f, h * 0.70f), strokeWidth = stroke)
            }
            ActivationIcon.BACKSPACE -> {
                val p = Path().apply {
                    moveTo(w * 0.34f, h * 0.16f)
                    lineTo(w * 0.90f, h * 0.16f)
                    lineTo(w * 0.90f, h * 0.84f)
                    lineTo(w * 0.34f, h * 0.84f)
                    lineTo(w * 0.10f, h * 0.50f)
                    close()
                }
                drawPath(p, tint, style = Stroke(width = stroke, join = StrokeJoin.Round))
                // The cross is centred at x = 0.56, inside the body right of the point.
                drawLine(tint, Offset(w * 0.44f, h * 0.36f), Offset(w * 0.68f, h * 0.64f), strokeWidth = stroke)
                drawLine(tint, Offset(w * 0.68f, h * 0.36f), Offset(w * 0.44f, h * 0.64f), strokeWidth = stroke)
            }
            ActivationIcon.CLEAR -> {
                drawLine(tint, Offset(w * 0.20f, h * 0.20f), Offset(w * 0.80f, h * 0.80f), strokeWidth = stroke)
                drawLine(tint, Offset(w * 0.80f, h * 0.20f), Offset(w * 0.20f, h * 0.80f), strokeWidth = stroke)
            }
            else -> Unit
        }
    }
}
