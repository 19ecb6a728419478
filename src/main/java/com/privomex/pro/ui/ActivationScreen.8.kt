package com.privomex.pro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val ActGold = Color(0xFFE4C06B)
private val ActMist = Color(0xFFEAEFF6)

// ═══════════════════════════════════════════════════════════════════════════
//  HELPER COMPOSABLES
// ═══════════════════════════════════════════════════════════════════════════

@Composable
private fun InfoItem(
    icon:     ActivationIcon,
    value:    String,
    label:    String,
    compact:  Boolean,
    modifier: Modifier,
) {
    Row(
        modifier          = modifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Compact mode shrinks icon, gap and value text together: 15 dp, 8 dp and 10 sp instead of
        // 17 dp, 10 dp and 12 sp.
        ActivationGlyph(icon, ActGold.copy(alpha = .90f), if (compact) 15.dp else 17.dp)
        Spacer(Modifier.width(if (compact) 8.dp else 10.dp))
        Column {
            // The value is held to one line and ends in an ellipsis, so the width from the
            // caller's modifier caps it.
            Text(
                value,
                color = ActMist.copy(alpha = .92f),
                fontSize = if (compact) 10.sp else 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                label,
                color = ActMist.copy(alpha = .48f),
                fontSize = if (compact) 8.sp else 9.5.sp,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun InfoDivider(compact: Boolean) {
    // A 1 dp rule whose height follows the same compact flag as InfoItem.
    Box(Modifier.width(1.dp).height(if (compact) 22.dp else 28.dp).background(Color(0xFF1B2637)))
}
