/*
 * Small drawing helpers shared by the screens: a Palette of theme colours delivered through
 * LocalPalette, plus Label, Action and Check. All three read that palette, so they take the
 * theme's colours only inside a provider.
 */
package com.lannotro.murmur

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ThemeColors

/** The colours of the settings' theme. */
data class Palette(val background: Color, val text: Color, val border: Color, val accent: Color, val onAccent: Color)

/**
 * Background, text and border come from ThemeColors, while the accent and onAccent pair is fixed
 * per theme. onAccent is the colour for text drawn on accent fills.
 */
fun palette(dark: Boolean): Palette =
    if (dark) Palette(ThemeColors.darkBackground, ThemeColors.darkText, ThemeColors.darkBorder, Color(0xFF7FA7FF), Color(0xFF101010))
    else Palette(ThemeColors.lightBackground, ThemeColors.lightText, ThemeColors.lightBorder, Color(0xFF2F5FC4), Color.White)

/**
 * Outside any provider the light palette applies.
 */
val LocalPalette = compositionLocalOf { palette(false) }

/**
 * Text defaults to 14 sp in the palette's text colour.
 */
@Composable
fun Label(text: String, modifier: Modifier = Modifier, size: TextUnit = 14.sp, bold: Boolean = false, color: Color = LocalPalette.current.text) =
    BasicText(text, modifier, style = TextStyle(color = color, fontSize = size, fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal))

/** A button: filled when [primary], outlined otherwise, greyed out while disabled. */
@Composable
fun Action(label: String, modifier: Modifier = Modifier, enabled: Boolean = true, primary: Boolean = false, onClick: () -> Unit) {
    val colors = LocalPalette.current
    val shape = RoundedCornerShape(6.dp)
    // The background is filled only for an enabled primary button. A disabled button is outlined
    // in the border colour and ignores clicks.
    Box(
        modifier
            .background(if (primary && enabled) colors.accent else Color.Transparent, shape)
            .border(1.dp, if (enabled) colors.accent else colors.border, shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        // The text is in the border colour when disabled, onAccent on a filled button, and accent
        // otherwise.
        Label(label, color = if (!enabled) colors.border else if (primary) colors.onAccent else colors.accent)
    }
}

/** A box to tick. */
@Composable
fun Check(checked: Boolean, onChange: (Boolean) -> Unit) {
    val colors = LocalPalette.current
    // Check keeps no state of its own: a click reports the opposite of checked. The box changes
    // only once the caller passes the new value back in.
    Box(
        Modifier.size(18.dp).border(1.dp, colors.accent, RoundedCornerShape(3.dp))
            .background(if (checked) colors.accent else Color.Transparent, RoundedCornerShape(3.dp))
            .clickable { onChange(!checked) },
        contentAlignment = Alignment.Center,
    ) {
        if (checked) Label("✓", size = 12.sp, color = colors.onAccent)
    }
}
