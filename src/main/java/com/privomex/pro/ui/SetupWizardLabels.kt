/*
 * Keeps a composable label for a setup wizard button, written as a RowScope lambda so it can go
 * straight into a button's content.
 */
package com.privomex.pro.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object SetupWizardLabels {
  /** Rótulo do botão que configura o acesso aos arquivos. */
  @JvmField
  val configureStorage: @Composable RowScope.() -> Unit = {
    Text(
      "Configurar acesso aos arquivos",
      fontWeight = FontWeight.Bold,
      fontSize = 14.sp
    )
  }
}
