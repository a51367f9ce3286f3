/*
 * Wraps app content in a dark Material 3 theme and, on TV, swaps the default touch feedback for a
 * drawn focus highlight. IPTVPlayerTheme reads TV mode from the current context, publishes it
 * through LocalIsTv, and only on TV provides TvFocusIndication through LocalIndication, so
 * composables below that use the local indication pick it up. The indication collects focus and
 * press state from each interaction source and draws an overlay while either is active.
 */
package com.custom.iptvplayer.ui.theme

import androidx.compose.foundation.Indication
import androidx.compose.foundation.IndicationInstance
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.custom.iptvplayer.util.LocalIsTv
import com.custom.iptvplayer.util.TvMode

val AccentBlue = Color(0xFF2196F3)
val BackgroundDark = Color(0xFF0B0D10)
val SurfaceDark = Color(0xFF15181C)
val SurfaceHighlight = Color(0xFF232830)
val TextPrimary = Color(0xFFF2F2F2)
val TextSecondary = Color(0xFF9AA0A6)
val LockedRed = Color(0xFFE53935)
val FavoriteGold = Color(0xFFFFC107)

/**
 * Colour slots not set here keep the darkColorScheme defaults.
 */
private val DarkColors = darkColorScheme(
    primary = AccentBlue,
    secondary = FavoriteGold,
    background = BackgroundDark,
    onBackground = TextPrimary,
    surface = SurfaceDark,
    onSurface = TextPrimary,
    surfaceVariant = SurfaceHighlight,
    error = LockedRed
)

@Composable
fun IPTVPlayerTheme(content: @Composable () -> Unit) {
    val isTv = TvMode.isTv(LocalContext.current)
    // Typography passes the current MaterialTheme typography through unchanged.
    MaterialTheme(colorScheme = DarkColors, typography = MaterialTheme.typography) {
        CompositionLocalProvider(LocalIsTv provides isTv) {
            // Off TV, content keeps whatever LocalIndication is already in scope.
            if (isTv) CompositionLocalProvider(LocalIndication provides TvFocusIndication) { content() } else content()
        }
    }
}

/** White translucent + blue outline on any focused or pressed focusable. */
private object TvFocusIndication : Indication {
    @Composable
    override fun rememberUpdatedInstance(
        interactionSource: InteractionSource
    ): IndicationInstance {
        val focused = interactionSource.collectIsFocusedAsState()
        val pressed = interactionSource.collectIsPressedAsState()
        // Keyed on interactionSource, so a new source gets a new Instance. The State objects are
        // read at draw time, so focus or press changes show up without rebuilding the Instance.
        return remember(interactionSource) { Instance(focused, pressed) }
    }

    private class Instance(
        val focused: State<Boolean>,
        val pressed: State<Boolean>
    ) : IndicationInstance {
        override fun ContentDrawScope.drawIndication() {
            // Content is drawn first so the tint and border sit on top of it.
            drawContent()
            if (focused.value || pressed.value) {
                // Press takes precedence: alpha is 0.28 while pressed, otherwise 0.14 for focus
                // alone.
                drawRect(
                    color = Color.White.copy(alpha = if (pressed.value) 0.28f else 0.14f)
                )
                // A Stroke is centred on the rectangle's edge, so insetting by half its width
                // keeps the whole border inside the bounds. For example, at density 2 the 3dp
                // border is 6px, so it is inset 3px and the rectangle is 6px smaller in each
                // dimension.
                val border = 3.dp.toPx()
                drawRect(
                    color = Color(0xFF4FC3F7),
                    topLeft = Offset(border / 2, border / 2),
                    size = Size(size.width - border, size.height - border),
                    style = Stroke(width = border)
                )
            }
        }
    }
}
