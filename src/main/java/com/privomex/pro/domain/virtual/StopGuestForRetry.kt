package com.privomex.pro.domain.virtual

import android.content.Context

// Stops the guest app before a launch retry.
internal class StopGuestForRetry(
    private val context: Context,
    private val packageName: String,
    private val userId: Int
) : () -> Unit {
    /**
     * Every stop passes the same fixed reason "retry".
     */
    override fun invoke() { VirtualAppManager.stop(context, packageName, userId, "retry") }
}
