package com.privomex.pro.ui

import android.widget.ImageView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

private val ActGold = Color(0xFFE4C06B)
private val ActMist = Color(0xFFEAEFF6)

@Composable
private fun BrandHero(compact: Boolean, width: Dp) {
    // Tiny applies only to non-compact layouts narrower than 220dp. Compact takes priority, so a
    // compact hero keeps the compact sizes at any width.
    val tiny = !compact && width < 220.dp
    val wordmarkSize = when { compact -> 25.sp; tiny -> 30.sp; else -> 36.sp }
    Column(Modifier.width(width), horizontalAlignment = Alignment.CenterHorizontally) {
        val logoSize = when {
            compact -> 132.dp
            tiny -> 154.dp
            else -> 182.dp
        }
        // The logo box is 1.143 times taller than it is wide. For example, 182dp wide gives about
        // 208dp tall, and 132dp gives about 151dp.
        AndroidView(
            factory = { context -> ImageView(context) },
            modifier = Modifier.size(logoSize, logoSize * 1.143f)
        )
        Spacer(Modifier.height(if (compact) 4.dp else 8.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            Text("LUX", color = ActGold, fontSize = wordmarkSize, fontWeight = FontWeight.Bold,
                letterSpacing = if (compact) 3.sp else 4.sp)
            // The leading space is the only gap between the two words, because the Row adds no
            // spacing of its own.
            Text(" ISO", color = ActMist.copy(0.9f), fontSize = wordmarkSize, fontWeight = FontWeight.Light,
                letterSpacing = if (compact) 3.sp else 4.sp)
        }
        Spacer(Modifier.height(if (compact) 2.dp else 5.dp))
        Text(
            "SIMPLES  ·  SEGURO  ·  PREMIUM",
            color = ActMist.copy(0.48f),
            fontSize = when { compact -> 7.sp; tiny -> 8.sp; else -> 9.sp },
            letterSpacing = if (compact) 1.5.sp else 2.sp, maxLines = 1,
        )
    }
}

@Composable
private fun ActivationHeading(compact: Boolean) {
    Column {
        // Accent bar above the title.
        Box(
            Modifier.width(if (compact) 30.dp else 38.dp).height(3.dp)
                .background(ActGold, RoundedCornerShape(2.dp))
        )
        Spacer(Modifier.height(if (compact) 7.dp else 10.dp))
        Text(
            "Ativação", color = ActMist,
            fontSize = if (compact) 28.sp else 36.sp, fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.2.sp,
        )
        Spacer(Modifier.height(3.dp))
        // This text is capped at two lines with an ellipsis, so narrow widths cannot make the
        // heading taller than that.
        Text(
            "Digite o código de 6 dígitos fornecido pelo painel para ativar o seu dispositivo.",
            color = ActMist.copy(0.62f), fontSize = if (compact) 10.5.sp else 12.5.sp,
            lineHeight = if (compact) 14.sp else 17.sp, maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
