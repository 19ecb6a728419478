package com.privomex.pro.ui

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Keypad key button, the device/license info bar, and their colour constants.

private val ActGold = Color(0xFFE4C06B)
private val ActMist = Color(0xFFEAEFF6)
private val ActKey = Color(0xFF0B1322)

// A single keypad key showing either an icon or a text label; highlighted while focused.
@Composable
private fun KeypadKey(
    label: String?,
    icon: ActivationIcon?,
    compact: Boolean,
    enabled: Boolean,
    focusRequester: FocusRequester?,
    modifier: Modifier,
    onClick: () -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(if (compact) 9.dp else 11.dp)

    // Order matters: focusRequester and onFocusChanged must come before clickable, which provides
    // the focusable node, so requests reach it and focus changes are observed.
    Box(
        modifier = modifier
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .height(if (compact) 44.dp else 52.dp)
            .onFocusChanged { focused = it.isFocused }
            .background(if (focused) Color(0xFF18140A) else ActKey, shape)
            .border(if (focused) 2.dp else 1.dp, if (focused) ActGold else Color(0xFF2B3A54), shape)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // When both icon and label are given, the icon wins and the label is ignored.
        if (icon != null) {
            ActivationGlyph(icon, if (enabled) ActGold else ActMist.copy(alpha = 0.30f), if (compact) 18.dp else 20.dp)
        } else {
            // A null label renders as empty text; disabled keys drop to 30% alpha.
            Text(label.orEmpty(), color = if (enabled) ActMist else ActMist.copy(alpha = 0.30f), fontSize = if (compact) 19.sp else 21.sp, fontWeight = FontWeight.Light)
        }
    }
}

// Row showing the device model, the license environment and the device identifier.
@Composable
private fun ActivationInfoBar(licenseLabel: String, deviceId: String, compact: Boolean) {
    val shape = RoundedCornerShape(if (compact) 9.dp else 11.dp)
    // The clip keeps overflowing item content inside the rounded corners.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (compact) 48.dp else 56.dp)
            .clip(shape)
            .background(Color(0xFF050A12), shape)
            .border(1.dp, Color(0xFF151F30), shape)
            .padding(horizontal = if (compact) 12.dp else 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Falls back to "Android" when the model string is null or blank.
        val deviceName = if (Build.MODEL.isNullOrBlank()) "Android" else Build.MODEL
        // The weights 1 : 1.35 : 1.15 split the width left after the dividers, about 29%, 39% and
        // 33%.
        InfoItem(ActivationIcon.MONITOR, deviceName, "Dispositivo", compact, Modifier.weight(1f))
        InfoDivider(compact)
        // A blank license label shows "sem licença" instead of an empty cell.
        InfoItem(ActivationIcon.SHIELD, licenseLabel.ifBlank { "sem licença" }, "Ambiente", compact, Modifier.weight(1.35f))
        InfoDivider(compact)
        InfoItem(ActivationIcon.KEY, deviceId, "Identificador", compact, Modifier.weight(1.15f))
    }
}
