package com.privomex.pro.ui

import android.content.Context
import com.privomex.launcher.ui.LuxLoadingView

/**
 * Builds the hero's loading view from the launcher's [LuxLoadingView].
 * Non-focusable and non-clickable, so it takes no input.
 */
internal object BrandHeroLoadingFactory : (Context) -> LuxLoadingView {
    override fun invoke(context: Context): LuxLoadingView = LuxLoadingView(context).apply {
        // So focus traversal skips the loading view and stays on the screen's controls.
        isFocusable = false
        isClickable = false
    }
}
