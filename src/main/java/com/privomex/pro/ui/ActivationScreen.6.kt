package com.privomex.pro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Digit and action keys laid out in rows; the first key receives the focus of firstKey.
@Composable
private fun KeypadPanel(
    compact: Boolean,
    width: Dp,
    enabled: Boolean,
    firstKey: FocusRequester,
    onDigit: (Char) -> Unit,
    onDelete: () -> Unit,
    onClear: () -> Unit
) {
    // Four rows of three keys. Each key is one Char, so a symbol needing two Chars would split
    // into two keys.
    val rows = listOf("123", "456", "789", "⌫0✕")
    val gap = if (compact) 6.dp else 8.dp
    val panelShape = RoundedCornerShape(if (compact) 16.dp else 20.dp)
    Box(
        modifier = Modifier
            .width(width)
            .clip(panelShape)
            .background(
                Brush.verticalGradient(listOf(Color(0xFF0B1526), Color(0xFF060B14))),
                shape = panelShape
            )
            .border(1.5.dp, Color(0x883268C4), panelShape)
            .padding(if (compact) 9.dp else 12.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // matchParentSize draws the inner frame at the Column's size without enlarging the panel,
        // inset by the outer padding.
        Box(
            Modifier
                .matchParentSize()
                .border(1.dp, Color(0x331F4E9A), RoundedCornerShape(if (compact) 11.dp else 14.dp))
        )
        // The same gap spaces rows and keys, giving an even grid.
        Column(verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = Alignment.Start) {
            rows.forEachIndexed { rowIndex, row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.Top
                ) {
                    row.forEachIndexed { keyIndex, key ->
                        val icon = when (key) {
                            '⌫' -> ActivationIcon.BACKSPACE
                            '✕' -> ActivationIcon.CLEAR
                            else -> null
                        }
                        // Only the first key of the first row ("1") takes firstKey; the others get
                        // null. weight(1f) splits each row's width equally among its three keys
                        // after the gaps.
                        KeypadKey(
                            if (icon == null) key.toString() else null,
                            icon,
                            compact,
                            enabled,
                            if (rowIndex == 0 && keyIndex == 0) firstKey else null,
                            Modifier.weight(1f),
                            remember(key, onDelete, onClear, onDigit) {
                                {
                                    // These characters must match the icon mapping above: ⌫
                                    // deletes, ✕ clears, and every other character is sent to
                                    // onDigit as typed.
                                    when (key) {
                                        '⌫' -> onDelete()
                                        '✕' -> onClear()
                                        else -> onDigit(key)
                                    }
                                }
                            }
                        )
                    }
                }
            }
        }
    }
}
