package com.privomex.pro.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.privomex.launcher.ui.LuxLoadingView
import com.privomex.pro.R

/**
 * Conteúdos composable reutilizados pela tela inicial do LUX.
 */
internal object LuxHomeContent {
  /** Conteúdo da transição que exibe a abertura do LUX. */
  @JvmField
  val splashTransition: @Composable AnimatedVisibilityScope.() -> Unit = {
    StartupSplash()
  }

  /** Cubo de carregamento com a marca abaixo, dimensionados pelo espaço disponível. */
  @JvmField
  val loadingWithWordmark: @Composable BoxWithConstraintsScope.() -> Unit = {
    val cubeSize = minOf(maxHeight * 0.55f, 480.dp)
    val cubeWidth = cubeSize * 0.875f
    val wordmarkHeight = maxHeight * 0.26f
    val wordmarkWidth = minOf(maxWidth * 0.75f, 560.dp, wordmarkHeight * WORDMARK_ASPECT)
    Column(
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      // Cube height is the smaller of 55% of maxHeight and 480dp, and its width is 0.875 of that.
      // For example, maxHeight 800dp gives a cube 440dp tall and 385dp wide.
      AndroidView(
        factory = { ctx -> LuxLoadingView(ctx) },
        modifier = Modifier.size(cubeWidth, cubeSize)
      )
      Spacer(modifier = Modifier.height(18.dp))
      // Width takes the smallest of 75% of maxWidth, 560dp and three times 26% of maxHeight.
      // aspectRatio(WORDMARK_ASPECT) then makes the height a third of the width. For example, 400dp by 800dp
      // gives a wordmark 300dp wide and 100dp tall.
      Image(
        painter = painterResource(R.drawable.lux_wordmark),
        contentDescription = "LUX ISO",
        modifier = Modifier.width(wordmarkWidth).aspectRatio(WORDMARK_ASPECT),
        contentScale = ContentScale.Fit
      )
    }
  }
}
