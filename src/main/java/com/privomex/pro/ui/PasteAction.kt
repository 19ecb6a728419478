/*
 * Wraps paste as a no-argument callback forwarding to pasteCode.
 */
package com.privomex.pro.ui

import android.content.Context
import androidx.compose.runtime.MutableState

/** The paste action: hands the clipboard to [pasteCode]. */
internal class PasteAction(
    private val busy: Boolean,
    private val context: Context,
    private val code: MutableState<String>,
    private val localError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Busy is fixed at construction; a changed value needs a new instance.
        pasteCode(busy, context, code, localError)
    }
}
