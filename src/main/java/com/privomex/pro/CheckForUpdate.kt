/*
 * Runs the update check as a suspend call, so callers need a coroutine.
 */
package com.privomex.pro

import com.privomex.pro.data.update.UpdateManager

suspend fun checkForUpdate(): UpdateManager.CheckResult = UpdateManager.check()
