/*
 * Sends guest update errors, with any throwable, to Android's error log under one fixed tag.
 */
package com.privomex.pro.domain.virtual

import android.util.Log

internal object GuestUpdateLogger : (String, Throwable?) -> Unit {
    override fun invoke(message: String, throwable: Throwable?) {
        Log.e("LUX-GuestUpdate", message, throwable)
    }
}
