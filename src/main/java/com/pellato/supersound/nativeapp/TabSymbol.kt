/*
 * Draws one of 31 small vector icons into a square Compose Canvas, chosen by an integer index from
 * 0 to 30. Every coordinate is a fraction of the canvas width or height, so each shape scales with
 * the requested size. One rounded Stroke is built per draw and shared by the outlined shapes,
 * while filled shapes pass no style. Any index outside 0–30 matches no branch and leaves the
 * canvas empty.
 */
package com.pellato.supersound.nativeapp

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The color is used for every shape except the dark play triangle of index 8 and the white marks
 * of 23 and 24. The default size is 25 dp.
 */
@Composable
fun TabSymbol(
    index: Int,
    color: Color,
    size: Dp = 25.dp
) {
    // Here `size` is the Dp parameter. Inside the lambda, `this.size` is the DrawScope size in
    // pixels, which is why the next lines qualify it with `this`.
    Canvas(modifier = Modifier.size(size)) {
        // Modifier.size makes the canvas square, so w and h are normally equal. The shapes still
        // scale x by w and y by h.
        val w = this.size.width
        val h = this.size.height
        // The stroke width is 9% of the width, for example 4.5 px on a 50 px canvas. Round caps
        // and joins soften the ends of open paths and the corners of polylines.
        val stroke = Stroke(
            width = w * 0.09f,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round
        )

        // There is no else branch, so an unknown index draws nothing and raises no error.
        when (index) {
            // 0:房子（屋顶 + 墙 + 门）
            0 -> {
                // The moveTo at 0.2/0.4 starts a second subpath, so the roof and the walls are not
                // joined. The walls are left open at the top, so no line crosses the house under
                // the roof.
                val p = Path().apply {
                    moveTo(w * 0.1f, h * 0.46f)
                    lineTo(w * 0.5f, h * 0.12f)
                    lineTo(w * 0.9f, h * 0.46f)
                    moveTo(w * 0.2f, h * 0.4f)
                    lineTo(w * 0.2f, h * 0.88f)
                    lineTo(w * 0.8f, h * 0.88f)
                    lineTo(w * 0.8f, h * 0.4f)
                }
                drawPath(p, color, style = stroke)
                // The filled door runs from 0.62h to 0.88h, so its bottom edge lies on the wall
                // baseline at 0.88h.
                drawRect(color, Offset(w * 0.41f, h * 0.62f), Size(w * 0.18f, h * 0.26f))
            }

            // 1:叶子 + 加号
            1 -> {
                // Three cubics start and end at (0.62, 0.08) and are filled. One control point
                // sits at 1.02h, below the canvas, because control points only pull the curve.
                val leaf = Path().apply {
                    moveTo(w * 0.62f, h * 0.08f)
                    cubicTo(w * 0.14f, h * 0.03f, w * 0.01f, h * 0.65f, w * 0.35f, h * 0.87f)
                    cubicTo(w * 0.57f, h * 1.02f, w * 0.88f, h * 0.86f, w * 0.95f, h * 0.64f)
                    cubicTo(w * 0.52f, h * 0.82f, w * 0.3f, h * 0.4f, w * 0.62f, h * 0.08f)
                    close()
                }
                drawPath(leaf, color)
                // Two crossing lines, each 0.24w long, form a small plus centred at (0.85w, 0.2h).
                drawLine(color, Offset(w * 0.85f, h * 0.08f), Offset(w * 0.85f, h * 0.32f), w * 0.06f, StrokeCap.Round)
                drawLine(color, Offset(w * 0.73f, h * 0.2f), Offset(w * 0.97f, h * 0.2f), w * 0.06f, StrokeCap.Round)
            }

            // 2:声音波形（五条居中竖线，中间最高）
            2 -> {
                // Each bar is centred on 0.5h. For example, the 0.8 bar spans 0.1h to 0.9h, and x
                // runs from 0.13w (i = 0) to 0.85w (i = 4) in steps of 0.18w.
                listOf(0.25f, 0.5f, 0.8f, 0.5f, 0.25f).forEachIndexed { i, len ->
                    val x = w * (0.13f + i * 0.18f)
                    drawLine(color, Offset(x, h * (0.5f - len / 2f)), Offset(x, h * (0.5f + len / 2f)), w * 0.085f, StrokeCap.Round)
                }
            }

            // 3:人像（头像圆 + 半圆肩）
            3 -> {
                // The head is a filled circle of radius 0.19w centred at (0.5w, 0.28h).
                drawCircle(color, w * 0.19f, Offset(w * 0.5f, h * 0.28f))
                // Start 180° with sweep 180° and useCenter true gives the filled upper half of an
                // oval. The oval's middle is at 0.87h, so the shoulders span 0.57h to 0.87h.
                drawArc(color, 180f, 180f, true, Offset(w * 0.16f, h * 0.57f), Size(w * 0.68f, h * 0.6f))
            }

            // 4:音箱（圆角机身镂空两个圆孔 + 中心圆点）
            4 -> {
                val body = Path().apply {
                    // With EvenOdd, each oval added inside the rounded rectangle becomes a hole
                    // instead of filling over it.
                    fillType = PathFillType.EvenOdd
                    // The corner radius reuses the stroke width, so it scales with the icon like
                    // the outlines elsewhere.
                    addRoundRect(RoundRect(Rect(w * 0.16f, h * 0.04f, w * 0.84f, h * 0.96f), stroke.width, stroke.width))
                    addOval(Rect(w * 0.32f, h * 0.49f, w * 0.68f, h * 0.85f))
                    addOval(Rect(w * 0.44f, h * 0.20f, w * 0.56f, h * 0.32f))
                }
                drawPath(body, color)
                // The dot is drawn after the body, inside the larger hole, which is centred at
                // (0.5w, 0.67h) with radius 0.18w.
                drawCircle(color, w * 0.075f, Offset(w * 0.5f, h * 0.67f))
            }

            // 5:空心心形
            5 -> {
                val heart = Path().apply {
                    // Control points at -0.05w and 1.08w lie outside the canvas to widen the
                    // lobes. The same path is reused for the filled heart of index 15.
                    moveTo(w * 0.5f, h * 0.88f)
                    cubicTo(w * 0.08f, h * 0.63f, w * -0.05f, h * 0.30f, w * 0.13f, h * 0.16f)
                    cubicTo(w * 0.29f, h * 0.02f, w * 0.46f, h * 0.12f, w * 0.5f, h * 0.25f)
                    cubicTo(w * 0.59f, h * 0.07f, w * 0.78f, h * 0.05f, w * 0.91f, h * 0.18f)
                    cubicTo(w * 1.08f, h * 0.36f, w * 0.9f, h * 0.64f, w * 0.5f, h * 0.88f)
                    close()
                }
                drawPath(heart, color, style = stroke)
            }

            // 6:三条波浪线
            6 -> {
                // The three identical waves are shifted down by 0.25h each, so the last one starts
                // at 0.70h.
                repeat(3) { i ->
                    val p = Path().apply {
                        moveTo(w * 0.05f, h * (0.20f + i * 0.25f))
                        cubicTo(w * 0.30f, h * (0.02f + i * 0.25f), w * 0.40f, h * (0.38f + i * 0.25f), w * 0.60f, h * (0.20f + i * 0.25f))
                        cubicTo(w * 0.74f, h * (0.05f + i * 0.25f), w * 0.82f, h * (0.28f + i * 0.25f), w * 0.96f, h * (0.16f + i * 0.25f))
                    }
                    drawPath(p, color, style = stroke)
                }
            }

            // 7:两个对话气泡
            7 -> {
                // The larger bubble's tail is a single short line down from its bottom edge. The
                // smaller bubble is drawn after it and overlaps its lower right corner.
                drawRoundRect(color, Offset(w * 0.05f, h * 0.12f), Size(w * 0.70f, h * 0.55f), CornerRadius(w * 0.12f), style = stroke)
                drawLine(color, Offset(w * 0.20f, h * 0.67f), Offset(w * 0.16f, h * 0.83f), w * 0.08f, StrokeCap.Round)
                drawRoundRect(color, Offset(w * 0.42f, h * 0.42f), Size(w * 0.52f, h * 0.40f), CornerRadius(w * 0.10f), style = stroke)
            }

            // 8:圆形播放按钮
            8 -> {
                // The filled disc uses the caller's color, and the triangle drawn on top uses a
                // fixed 65% black.
                drawCircle(color, w * 0.45f, Offset(w * 0.5f, h * 0.5f))
                val tri = Path().apply {
                    moveTo(w * 0.40f, h * 0.28f)
                    lineTo(w * 0.72f, h * 0.5f)
                    lineTo(w * 0.40f, h * 0.72f)
                    close()
                }
                drawPath(tri, Color.Black.copy(alpha = .65f))
            }

            // 9:右箭头
            9 -> {
                // The shaft ends at 0.86w, just short of the chevron tip at 0.88w.
                drawLine(color, Offset(w * 0.12f, h * 0.5f), Offset(w * 0.86f, h * 0.5f), stroke.width, StrokeCap.Round)
                val p = Path().apply {
                    moveTo(w * 0.58f, h * 0.20f)
                    lineTo(w * 0.88f, h * 0.5f)
                    lineTo(w * 0.58f, h * 0.80f)
                }
                drawPath(p, color, style = stroke)
            }

            // 10:闹钟
            10 -> {
                // The clock face is centred at (0.5w, 0.56h) and both hands start from that
                // centre. The next two lines are the short bells at the upper corners.
                drawCircle(color, w * 0.35f, Offset(w * 0.5f, h * 0.56f), style = stroke)
                drawLine(color, Offset(w * 0.5f, h * 0.32f), Offset(w * 0.5f, h * 0.56f), w * 0.07f, StrokeCap.Round)
                drawLine(color, Offset(w * 0.5f, h * 0.56f), Offset(w * 0.66f, h * 0.68f), w * 0.07f, StrokeCap.Round)
                drawLine(color, Offset(w * 0.10f, h * 0.22f), Offset(w * 0.28f, h * 0.08f), stroke.width, StrokeCap.Round)
                drawLine(color, Offset(w * 0.72f, h * 0.08f), Offset(w * 0.90f, h * 0.22f), stroke.width, StrokeCap.Round)
            }

            // 11:列表（圆点 + 横线）
            11 -> {
                repeat(3) { i ->
                    val y = h * (0.25f + i * 0.25f)
                    drawCircle(color, w * 0.04f, Offset(w * 0.1f, y))
                    drawLine(color, Offset(w * 0.28f, y), Offset(w * 0.92f, y), w * 0.07f, StrokeCap.Round)
                }
            }

            // 12:叉
            12 -> {
                // The two diagonals cross at the centre, inset 0.23 from every edge.
                drawLine(color, Offset(w * 0.23f, h * 0.23f), Offset(w * 0.77f, h * 0.77f), stroke.width, StrokeCap.Round)
                drawLine(color, Offset(w * 0.77f, h * 0.23f), Offset(w * 0.23f, h * 0.77f), stroke.width, StrokeCap.Round)
            }

            // 13:键盘
            13 -> {
                drawRoundRect(color, Offset(w * 0.06f, h * 0.2f), Size(w * 0.88f, h * 0.6f), CornerRadius(w * 0.08f), style = stroke)
                // There are 2 rows of 5 key dots. Columns run from 0.19w to 0.81w (0.19 + 4 ×
                // 0.155), and rows sit at 0.36h and 0.53h.
                repeat(2) { row ->
                    repeat(5) { col ->
                        drawCircle(color, w * 0.025f, Offset(w * (0.19f + col * 0.155f), h * (0.36f + row * 0.17f)))
                    }
                }
                // The space bar passes no cap, so it uses the default butt ends, unlike the
                // rounded lines elsewhere.
                drawLine(color, Offset(w * 0.30f, h * 0.68f), Offset(w * 0.70f, h * 0.68f), w * 0.05f)
            }

            // 14:左箭头
            14 -> {
                // The chevron is an open path, so only two strokes are drawn and there is no
                // closing edge.
                val p = Path().apply {
                    moveTo(w * 0.65f, h * 0.12f)
                    lineTo(w * 0.27f, h * 0.50f)
                    lineTo(w * 0.65f, h * 0.88f)
                }
                drawPath(p, color, style = stroke)
            }

            // 15:实心心形
            15 -> {
                val heart = Path().apply {
                    moveTo(w * 0.5f, h * 0.88f)
                    cubicTo(w * 0.08f, h * 0.63f, w * -0.05f, h * 0.30f, w * 0.13f, h * 0.16f)
                    cubicTo(w * 0.29f, h * 0.02f, w * 0.46f, h * 0.12f, w * 0.5f, h * 0.25f)
                    cubicTo(w * 0.59f, h * 0.07f, w * 0.78f, h * 0.05f, w * 0.91f, h * 0.18f)
                    cubicTo(w * 1.08f, h * 0.36f, w * 0.9f, h * 0.64f, w * 0.5f, h * 0.88f)
                    close()
                }
                drawPath(heart, color)
            }

            // 16:暂停（双条）
            16 -> {
                // Two equal filled bars, 0.22w wide, leave a gap from 0.40w to 0.60w.
                drawRoundRect(color, Offset(w * 0.18f, h * 0.12f), Size(w * 0.22f, h * 0.76f), CornerRadius(w * 0.07f))
                drawRoundRect(color, Offset(w * 0.60f, h * 0.12f), Size(w * 0.22f, h * 0.76f), CornerRadius(w * 0.07f))
            }

            // 17:播放（三角）
            17 -> {
                // The triangle is closed and filled, with its tip at 0.88w.
                val p = Path().apply {
                    moveTo(w * 0.25f, h * 0.10f)
                    lineTo(w * 0.88f, h * 0.50f)
                    lineTo(w * 0.25f, h * 0.90f)
                    close()
                }
                drawPath(p, color)
            }

            // 18:圆角盒子（横线 + 两个指示点）
            18 -> {
                drawRoundRect(color, Offset(w * 0.08f, h * 0.26f), Size(w * 0.84f, h * 0.50f), CornerRadius(w * 0.08f), style = stroke)
                // The divider inside the box uses butt ends. The two dots below it sit at 0.74w
                // and 0.83w.
                drawLine(color, Offset(w * 0.12f, h * 0.59f), Offset(w * 0.88f, h * 0.59f), w * 0.06f)
                drawCircle(color, w * 0.025f, Offset(w * 0.74f, h * 0.68f))
                drawCircle(color, w * 0.025f, Offset(w * 0.83f, h * 0.68f))
            }

            // 19:地球（经纬线）
            19 -> {
                // The globe outline is a circle of radius 0.42w. The oval inside is a single
                // meridian.
                drawCircle(color, w * 0.42f, Offset(w * 0.5f, h * 0.5f), style = stroke)
                drawOval(color, Offset(w * 0.30f, h * 0.08f), Size(w * 0.40f, h * 0.84f), style = stroke)
                drawLine(color, Offset(w * 0.08f, h * 0.5f), Offset(w * 0.92f, h * 0.5f), w * 0.06f)
                // At 0.3h and 0.7h the circle is narrower, about 0.13w to 0.87w, so these latitude
                // lines are shortened to 0.16–0.84 to stay inside it.
                listOf(0.30f, 0.70f).forEach { y ->
                    drawLine(color, Offset(w * 0.16f, h * y), Offset(w * 0.84f, h * y), w * 0.05f)
                }
            }

            // 20:加号
            20 -> {
                // This plus uses a thicker 0.13w line than the rest of the set.
                drawLine(color, Offset(w * 0.2f, h * 0.5f), Offset(w * 0.8f, h * 0.5f), w * 0.13f, StrokeCap.Round)
                drawLine(color, Offset(w * 0.5f, h * 0.2f), Offset(w * 0.5f, h * 0.8f), w * 0.13f, StrokeCap.Round)
            }

            // 21:喇叭 + 一道声波 / 22:喇叭 + 两道声波
            21, 22 -> {
                // The speaker is one closed, filled six-point outline. The 21 and 22 branches
                // share it.
                val p = Path().apply {
                    moveTo(w * 0.08f, h * 0.34f)
                    lineTo(w * 0.30f, h * 0.34f)
                    lineTo(w * 0.54f, h * 0.12f)
                    lineTo(w * 0.54f, h * 0.88f)
                    lineTo(w * 0.30f, h * 0.66f)
                    lineTo(w * 0.08f, h * 0.66f)
                    close()
                }
                drawPath(p, color)
                // In Compose, angles run clockwise from 3 o'clock, so -55° with a 110° sweep draws
                // an arc on the right side.
                drawArc(color, -55f, 110f, false, Offset(w * 0.29f, h * 0.27f), Size(w * 0.46f, h * 0.46f), style = Stroke(width = w * 0.08f, cap = StrokeCap.Round))
                // 22 多画一道外侧声波
                if (index == 22) {
                    // The outer wave keeps the same angles on a larger oval centred at (0.62w,
                    // 0.5h), so it is not concentric with the inner arc.
                    drawArc(color, -55f, 110f, false, Offset(w * 0.2f, h * 0.08f), Size(w * 0.84f, h * 0.84f), style = Stroke(width = w * 0.08f, cap = StrokeCap.Round))
                }
            }

            // 23:圆 + 白叉 / 24:圆 + 白钩
            23, 24 -> {
                // The disc radius of 0.48w nearly fills the canvas. The cross or check is then
                // stroked in white with the shared stroke.
                drawCircle(color, w * 0.48f, Offset(w * 0.5f, h * 0.5f))
                if (index == 23) {
                    drawPath(
                        Path().apply {
                            moveTo(w * 0.31f, h * 0.31f); lineTo(w * 0.69f, h * 0.69f)
                            moveTo(w * 0.69f, h * 0.31f); lineTo(w * 0.31f, h * 0.69f)
                        },
                        Color.White, style = stroke
                    )
                } else {
                    drawPath(
                        Path().apply {
                            moveTo(w * 0.25f, h * 0.50f)
                            lineTo(w * 0.43f, h * 0.67f)
                            lineTo(w * 0.75f, h * 0.32f)
                        },
                        Color.White, style = stroke
                    )
                }
            }

            // 25:刷新（圆弧 + 箭头）
            25 -> {
                // The arc runs from 35° through 325°, leaving a 70° gap around 3 o'clock. The open
                // arrowhead sits above that gap.
                drawArc(color, 35f, 290f, false, Offset(w * 0.14f, h * 0.14f), Size(w * 0.72f, h * 0.72f), style = stroke)
                val p = Path().apply {
                    moveTo(w * 0.60f, h * 0.08f)
                    lineTo(w * 0.88f, h * 0.12f)
                    lineTo(w * 0.83f, h * 0.38f)
                }
                drawPath(p, color, style = stroke)
            }

            // 26:锁
            26 -> {
                drawRoundRect(color, Offset(w * 0.17f, h * 0.42f), Size(w * 0.66f, h * 0.50f), CornerRadius(w * 0.10f), style = stroke)
                // The shackle is the upper half of an oval centred at 0.41h, so its ends meet the
                // body's top edge at 0.42h.
                drawArc(color, 180f, 180f, false, Offset(w * 0.30f, h * 0.08f), Size(w * 0.40f, h * 0.66f), style = stroke)
            }

            // 27:搜索（放大镜）
            27 -> {
                drawCircle(color, w * 0.30f, Offset(w * 0.4f, h * 0.4f), style = stroke)
                // The handle starts about 0.34w from the lens centre, just past the 0.30w radius.
                drawLine(color, Offset(w * 0.64f, h * 0.64f), Offset(w * 0.9f, h * 0.9f), stroke.width, StrokeCap.Round)
            }

            // 28:历史（逆时针箭头 + 时针）
            28 -> {
                // Starting at 210° and sweeping 305° ends the arc at 155°, leaving a gap on the
                // left where the arrowhead is drawn.
                drawArc(color, 210f, 305f, false, Offset(w * 0.14f, h * 0.14f), Size(w * 0.72f, h * 0.72f), style = stroke)
                drawPath(
                    Path().apply { moveTo(w * 0.06f, h * 0.20f); lineTo(w * 0.16f, h * 0.42f); lineTo(w * 0.35f, h * 0.28f) },
                    color, style = stroke
                )
                // These two lines are the hands, running from the centre (0.5w, 0.52h) up and to
                // the lower right.
                drawLine(
                    color,
                    Offset(w * 0.50f, h * 0.29f), Offset(w * 0.50f, h * 0.52f), w * 0.07f, StrokeCap.Round
                )
                drawLine(
                    color, Offset(w * 0.50f, h * 0.52f), Offset(w * 0.64f, h * 0.64f), w * 0.07f, StrokeCap.Round
                )
            }

            // 29:眼睛 / 30:眼睛 + 斜线
            29, 30 -> {
                // The two cubics mirror each other about 0.5h to form an almond outline with
                // points at 0.06w and 0.94w.
                val p = Path().apply {
                    moveTo(w * 0.06f, h * 0.50f)
                    cubicTo(w * 0.28f, h * 0.12f, w * 0.72f, h * 0.12f, w * 0.94f, h * 0.50f)
                    cubicTo(w * 0.72f, h * 0.88f, w * 0.28f, h * 0.88f, w * 0.06f, h * 0.50f)
                    close()
                }
                drawPath(p, color, style = stroke)
                drawCircle(color, w * 0.14f, Offset(w * 0.5f, h * 0.5f))
                if (index == 30) {
                    // Only index 30 adds this diagonal slash, drawn last so it lies over the
                    // pupil.
                    drawLine(color, Offset(w * 0.16f, h * 0.12f), Offset(w * 0.84f, h * 0.88f), w * 0.075f, StrokeCap.Round)
                }
            }
        }
    }
}
