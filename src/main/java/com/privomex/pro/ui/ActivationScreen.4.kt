package com.privomex.pro.ui

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Button with a lock glyph and a label; gradient when enabled, a brighter border when focused.
@Composable
private fun PrimaryAction(
    text: String,
    enabled: Boolean,
    compact: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Remembered so focus state survives recomposition. The same instance goes to clickable, so
    // the focus read below is the button's own focus.
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    val shape = RoundedCornerShape(if (compact) 9.dp else 11.dp)
    // Order matters here: clip comes before background, border and clickable, so the press
    // indication is also cut to the rounded shape.
    val buttonModifier = modifier
        .height(if (compact) 44.dp else 52.dp)
        .clip(shape)
        .background(
            brush = if (enabled) {
                Brush.horizontalGradient(listOf(Color(0xFFF1D287), Color(0xFFD5AB55)))
            } else {
                SolidColor(Color(0xFF211B0F))
            },
            shape = shape,
        )
        .border(
            width = if (focused && enabled) 2.dp else 1.dp,
            color = when {
                // The disabled case is checked first, so a disabled button never shows the white
                // focus border, even if focus is still reported.
                !enabled -> Color(0x66E4C06B)
                focused -> Color.White
                else -> Color(0x88F6DE9F)
            },
            shape = shape,
        )
        .clickable(
            interactionSource = interactionSource,
            indication = LocalIndication.current,
            enabled = enabled,
            role = Role.Button,
            onClick = onClick,
        )
    Box(modifier = buttonModifier, contentAlignment = Alignment.Center) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // When enabled, the glyph and label use dark colours to contrast with the light
            // gradient. When disabled, they use translucent gold on the dark fill.
            ActivationGlyph(
                ActivationIcon.LOCK,
                Color(if (enabled) 0xFF2A2008 else 0xAAE4C06B),
                size = if (compact) 16.dp else 19.dp,
            )
            Spacer(modifier = Modifier.width(if (compact) 8.dp else 10.dp))
            Text(
                text = text,
                color = Color(if (enabled) 0xFF231A06 else 0x99E4C06B),
                fontSize = if (compact) 16.sp else 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
