/*
 * Closes the activity's task first, then kills this app's own process.
 */
package com.privomex.pro

import android.os.Process

fun exitSystem(activity: MainActivity) { activity.finishAndRemoveTask(); Process.killProcess(Process.myPid()) }
