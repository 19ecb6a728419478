package com.privomex.pro

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

// Resumes the pending continuation if it is still active.
fun frameResumer(frame: CancellableContinuation<Unit>): Runnable = Runnable { if (frame.isActive) frame.resume(Unit) }
