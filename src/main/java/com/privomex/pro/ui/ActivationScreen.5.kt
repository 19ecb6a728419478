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
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val ActGold = Color(0xFFE4C06B)

private val ActMist = Color(0xFFEAEFF6)

private val ActLine = Color(0xFF243149)

@Composable
private fun SecondaryAction(
    text: String,
    icon: ActivationIcon,
    compact: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The same source is passed to clickable below, so the focus state read here is the
    // clickable's own. With a separate source, focused would never become true.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val shape = RoundedCornerShape(if (compact) 9.dp else 11.dp)
    Box(
        modifier = modifier
            .height(if (compact) 36.dp else 44.dp)
            .clip(shape)
            .background(Color(0xFF070D17), shape)
            // Focused, enabled buttons get a thicker gold outline
            .border(
                width = if (focused && enabled) 2.dp else 1.dp,
                color = if (focused && enabled) ActGold else ActLine,
                shape = shape
            )
            .clickable(
                interactionSource = interaction,
                indication = LocalIndication.current,
                role = Role.Button,
                enabled = enabled,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A disabled button dims its glyph to the same 0.35 alpha as its label.
            ActivationGlyph(
                icon,
                if (enabled) ActGold else ActMist.copy(alpha = 0.35f),
                if (compact) 14.dp else 16.dp
            )
            Spacer(modifier = Modifier.width(if (compact) 7.dp else 9.dp))
            Text(
                text = text,
                color = ActMist.copy(alpha = if (enabled) 0.88f else 0.35f),
                fontSize = if (compact) 11.5.sp else 13.sp,
                maxLines = 1
            )
        }
    }
}

@Composable
private fun ActivationFeedback(text: String?, busy: Boolean, compact: Boolean) {
    // Busy overrides any message, and a null text shows as an empty string.
    val shown = if (busy) "Consultando o painel…" else text.orEmpty()
    // Only the busy notice and messages starting with "Ativado" are gold. Every other text,
    // including an empty one, gets the error tint.
    val color = when {
        busy -> ActGold
        shown.startsWith("Ativado") -> ActGold
        else -> Color(0xFFE5A0A0)
    }
    // The fixed height keeps space reserved while the message is empty, so nearby content does not
    // shift when feedback appears.
    Text(
        text = shown,
        color = color,
        fontSize = if (compact) 10.sp else 11.5.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier
            .height(if (compact) 18.dp else 20.dp)
            .fillMaxWidth()
    )
}
