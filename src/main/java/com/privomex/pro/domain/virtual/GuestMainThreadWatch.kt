/*
 * Runs one daemon thread, started by the first setVisible(true), that posts a ping to the main
 * looper. If the ping is not handled within eight seconds, the thread passes the main thread's
 * stack to the current reporter. setVisible and the loop share visible and reporter under lock.
 * Setting visible false drops the reporter and, once the current round ends, parks the loop in
 * wait until setVisible(true) is called again.
 */
package com.privomex.pro.domain.virtual

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.atomic.AtomicInteger

/** Reports only sustained main-thread stalls to in-process observers. */
object GuestMainThreadWatch {
    private const val STALL_MS = 8_000L
    private const val INTERVAL_MS = 5_000L

    private val lock = Object()
    @Volatile
    private var visible = false
    private var reporter: ((Array<StackTraceElement>) -> Unit)? = null
    private var started = false

    fun setVisible(value: Boolean, report: (Array<StackTraceElement>) -> Unit) {
        synchronized(lock) {
            visible = value
            reporter = if (value) report else null
            if (value && !started) {
                started = true
                Thread { loop() }
                    .apply { name = "lux-guest-stall"; isDaemon = true }
                    .start()
            }
            lock.notifyAll()
        }
    }

    private fun loop() {
        var sequence = 0
        while (true) {
            val currentReporter = synchronized(lock) {
                // Blocks here while hidden; notifyAll in setVisible wakes it.
                while (!visible) lock.wait()
                reporter
            } ?: continue
            sequence++
            val acknowledged = AtomicInteger()
            val value = sequence
            // The posted runnable runs only when the main thread reaches it in its queue, so an
            // unchanged counter after the deadline means the main thread is stalled.
            Handler(Looper.getMainLooper()).post { acknowledged.set(value) }

            val deadline = SystemClock.elapsedRealtime() + STALL_MS
            while (visible && acknowledged.get() != value && SystemClock.elapsedRealtime() < deadline) {
                SystemClock.sleep(50)
            }
            if (visible && acknowledged.get() != value) {
                runCatching { Looper.getMainLooper().thread.stackTrace }
                    .onSuccess { runCatching { currentReporter(it) } }
                // Waits for the stalled ping to be handled, so one continuous stall produces one
                // report.
                while (visible && acknowledged.get() != value) SystemClock.sleep(200)
            }
            if (visible) SystemClock.sleep(INTERVAL_MS)
        }
    }
}
