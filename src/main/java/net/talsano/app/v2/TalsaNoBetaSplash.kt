/*
 * Draws an animated splash screen in which a bike icon rides in with a growing green trail, then
 * fades while a wordmark scales and fades in, and finally a small BETA label appears. Five
 * Animatables and one boolean are remembered in the composable and driven by a single
 * LaunchedEffect sequence. They are read during composition and drawing, so each animation frame
 * updates the affected layers. Layers stack in Box order: gradient backdrop, landscape, trail
 * canvas, bike icon, wordmark, then label.
 */
package net.talsano.app.v2

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.DirectionsBike
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.talsano.core.ui.tr

private val TalsaNoGreen = Color(0xFF42B41B)
private val TalsaNoGreenGlow = Color(0xFF76EE3A)
private val TalsaNoDark = Color(0xFF07100D)

@Composable
fun TalsaNoBetaSplash(
    modifier: Modifier = Modifier
) {
    // Runs from 0 to 1 and moves both the trail end and the icon offset, so the two advance
    // together.
    val bikeProgress = remember { Animatable(0f) }
    val bikeAlpha = remember { Animatable(0f) }
    val logoAlpha = remember { Animatable(0f) }
    // Starts below full size so the wordmark grows into place as it fades in.
    val logoScale = remember { Animatable(0.88f) }
    // Its only reader is the BETA label's alpha. It reaches 1 before showBeta turns true, so the
    // label appears at full opacity rather than fading in.
    val glowAlpha = remember { Animatable(0f) }
    // Keeps the label out of composition until the whole sequence has finished.
    var showBeta by remember { mutableStateOf(false) }

    // Bike rides in, then fades out while the logo appears; the BETA label shows last.
    LaunchedEffect(Unit) {
        // Launched as a child so the 220 ms fade-in runs alongside the ride instead of delaying
        // it.
        launch {
            bikeAlpha.animateTo(1f, tween(220))
        }

        // Suspends for 850 ms; every later step waits for the ride to finish.
        bikeProgress.animateTo(
            targetValue = 1f,
            animationSpec = tween(850, easing = FastOutSlowInEasing)
        )

        glowAlpha.animateTo(1f, tween(180, easing = LinearEasing))

        // The bike fade-out and the logo fade-in both start at the same moment and run
        // concurrently.
        launch {
            bikeAlpha.animateTo(0f, tween(260))
        }

        launch {
            logoAlpha.animateTo(1f, tween(420))
        }

        // This 460 ms scale is the step the sequence waits on; the 420 ms fade has already ended
        // by then. The total time to showBeta is roughly 850 + 180 + 460 + 160 = 1650 ms.
        logoScale.animateTo(1f, tween(460, easing = FastOutSlowInEasing))

        delay(160)
        showBeta = true
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xFF020706),
                        TalsaNoDark,
                        Color(0xFF020504)
                    )
                )
            )
    ) {
        SplashLandscapeBackground()

        Canvas(modifier = Modifier.fillMaxSize()) {
            val y = size.height * 0.52f
            val startX = size.width * 0.05f
            // The trail end sweeps from 26% to 68% of the width. For example, with a width of 1000
            // px and progress 0.5, the end is 1000 × (0.26 + 0.21) = 470 px.
            val endX = size.width * (0.26f + bikeProgress.value * 0.42f)

            val lineBrush = Brush.horizontalGradient(
                colors = listOf(
                    Color.Transparent,
                    TalsaNoGreen.copy(alpha = 0.35f),
                    TalsaNoGreenGlow
                ),
                startX = startX,
                endX = endX.coerceAtLeast(startX + 1f)
            )

            drawLine(
                brush = lineBrush,
                start = Offset(startX, y),
                end = Offset(endX, y),
                strokeWidth = 4.dp.toPx(),
                cap = StrokeCap.Round
            )

            drawLine(
                color = TalsaNoGreen.copy(alpha = bikeAlpha.value * 0.16f),
                start = Offset(startX, y - 14.dp.toPx()),
                end = Offset(endX, y - 14.dp.toPx()),
                strokeWidth = 1.5.dp.toPx(),
                cap = StrokeCap.Round
            )
        }

        Icon(
            imageVector = Icons.AutoMirrored.Outlined.DirectionsBike,
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.Center)
                .offset(
                    x = (-190 + bikeProgress.value * 235).dp,
                    y = (-6).dp
                )
                .size(92.dp)
                .alpha(bikeAlpha.value),
            tint = TalsaNoGreenGlow
        )

        // Scale and alpha sit on a wrapper Box, so the three text spans scale and fade as one
        // unit.
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .offset(y = (-4).dp)
                .scale(logoScale.value)
                .alpha(logoAlpha.value)
        ) {
            // Three spans with their own colors and weights are concatenated into a single line of
            // text.
            Text(
                text = buildAnnotatedString {
                    withStyle(
                        SpanStyle(
                            color = TalsaNoGreen,
                            fontWeight = FontWeight.ExtraBold
                        )
                    ) {
                        append("e")
                    }
                    withStyle(
                        SpanStyle(
                            color = Color.White,
                            fontWeight = FontWeight.SemiBold
                        )
                    ) {
                        append("Lader")
                    }
                    withStyle(
                        SpanStyle(
                            color = TalsaNoGreenGlow,
                            fontWeight = FontWeight.Bold
                        )
                    ) {
                        append(".net")
                    }
                },
                fontSize = 47.sp,
                letterSpacing = (-1.3).sp
            )
        }

        if (showBeta) {
            Text(
                text = tr("BETA"),
                modifier = Modifier
                    .align(Alignment.Center)
                    .offset(y = 52.dp)
                    .alpha(glowAlpha.value),
                color = TalsaNoGreenGlow.copy(alpha = 0.82f),
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 3.sp
            )
        }
    }
}

/**
 * Draws a static backdrop of faint contour curves under two layered hill silhouettes. It takes no
 * state, so it never changes with the animation.
 */
@Composable
private fun SplashLandscapeBackground() {
    Canvas(modifier = Modifier.fillMaxSize()) {
        val contourColor = TalsaNoGreen.copy(alpha = 0.055f)

        // The nine curves sit from 10% to 78% of the height in steps of 8.5%. For example, i = 8
        // gives 0.10 + 0.68 = 0.78.
        repeat(9) { i ->
            val y = size.height * (0.10f + i * 0.085f)
            val path = Path().apply {
                // Starting at -20 px and ending at width + 20 px lets each stroke run past both
                // screen edges.
                moveTo(-20f, y)
                // The first control point rises by (24 + 3i) dp and the second falls by (35 − i)
                // dp, so each curve bends slightly differently.
                cubicTo(
                    size.width * 0.24f,
                    y - (24 + i * 3).dp.toPx(),
                    size.width * 0.62f,
                    y + (35 - i).dp.toPx(),
                    size.width + 20f,
                    y - 12.dp.toPx()
                )
            }

            drawPath(
                path = path,
                color = contourColor,
                style = Stroke(width = 1.dp.toPx())
            )
        }

        // A closed polygon along the bottom edge with ridge points between 68% and 84% of the
        // height. It is drawn first so the front hill covers its lower part.
        val hillBack = Path().apply {
            moveTo(0f, size.height)
            lineTo(0f, size.height * 0.82f)
            lineTo(size.width * 0.17f, size.height * 0.75f)
            lineTo(size.width * 0.34f, size.height * 0.84f)
            lineTo(size.width * 0.55f, size.height * 0.70f)
            lineTo(size.width * 0.72f, size.height * 0.80f)
            lineTo(size.width, size.height * 0.68f)
            lineTo(size.width, size.height)
            close()
        }

        drawPath(
            path = hillBack,
            color = Color(0xFF07120E).copy(alpha = 0.95f)
        )

        // Lower and darker than the back hill, and drawn last so it forms the foreground.
        val hillFront = Path().apply {
            moveTo(0f, size.height)
            lineTo(0f, size.height * 0.91f)
            lineTo(size.width * 0.25f, size.height * 0.80f)
            lineTo(size.width * 0.44f, size.height * 0.90f)
            lineTo(size.width * 0.68f, size.height * 0.78f)
            lineTo(size.width, size.height * 0.89f)
            lineTo(size.width, size.height)
            close()
        }

        drawPath(
            path = hillFront,
            color = Color(0xFF020806)
        )
    }
}
