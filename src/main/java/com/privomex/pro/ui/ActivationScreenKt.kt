package com.privomex.pro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val ActGold  = Color(0xFFE4C06B)   // accent — focused box
private val ActMist  = Color(0xFFEAEFF6)   // text
private val ActLine  = Color(0xFF243149)   // hairlines

// One row of 6 character boxes showing the typed code. Compact mode tightens
// the box size, the gap between boxes and the corner radius.
@Composable
private fun CodeBoxes(code: String, compact: Boolean, modifier: Modifier = Modifier) {
    // Row width is six boxes plus five gaps: compact 6×44 + 5×7 = 299dp, regular 6×48 + 5×8 =
    // 328dp.
    val boxW  = if (compact) 44.dp else 48.dp
    val boxH  = if (compact) 46.dp else 54.dp
    val gap   = if (compact) 7.dp  else 8.dp
    val shape = RoundedCornerShape(if (compact) 9.dp else 11.dp)
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(gap),
        verticalAlignment = Alignment.Top) {
        (0 until 6).forEach { i ->
            val ch = code.getOrNull(i)
            // The cursor marks the first empty box at index code.length. Once six characters are
            // typed, no box is the cursor, and characters past the sixth are never shown.
            val isCursor = i == code.length && code.length < 6
            Box(
                Modifier.width(boxW).height(boxH).background(
                    if (isCursor) Color(0xFF18140A) else Color(0xFF070D17),
                    shape
                ).border(if (isCursor) 2.dp else 1.dp,
                         if (isCursor) ActGold else ActLine, shape),
                contentAlignment = Alignment.Center
            ) {
                // A typed character takes precedence over the cursor bar. Empty boxes after the
                // cursor show a short dash placeholder.
                if (ch != null)
                    Text(ch.toString(), color = ActMist,
                         fontSize = if (compact) 19.sp else 23.sp, fontWeight = FontWeight.Medium)
                else if (isCursor)
                    Box(Modifier.width(2.dp).height(if (compact) 18.dp else 22.dp)
                        .background(ActGold, RoundedCornerShape(1.dp)))
                else
                    Box(Modifier.width(if (compact) 14.dp else 16.dp).height(1.dp)
                        .background(Color(0xFF3A465C)))
            }
        }
    }
}
