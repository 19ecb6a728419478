package com.privomex.pro.domain.virtual

import android.content.Context

/**
 * Same behaviour as LaunchRetryA: stops the guest app with reason "retry".
 */
internal class LaunchRetryB(
    private val context: Context,
    private val packageName: String,
    private val userId: Int
) : () -> Unit {
    override fun invoke() { VirtualAppManager.stop(context, packageName, userId, "retry") }
}
