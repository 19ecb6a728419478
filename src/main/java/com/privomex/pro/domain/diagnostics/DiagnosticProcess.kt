/*
 * Identifies which app process the code runs in by comparing the current process name with the
 * package name or its ":diagnostics" variant.
 */
package com.privomex.pro.domain.diagnostics

import android.app.Application
import android.content.Context
import android.os.Build
import java.io.File

object DiagnosticProcess {
    fun isSender(context: Context): Boolean {
        return currentName() == "${context.packageName}:diagnostics"
    }

    fun isMain(context: Context): Boolean {
        return currentName() == context.packageName
    }

    /**
     * Returns null when neither the platform nor the command line yields a non-empty name, which
     * makes both isSender and isMain false.
     */
    fun currentName(): String? {
        val platformName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()?.takeIf { it.isNotEmpty() }
        } else {
            null
        }
        // Fall back to the process command line when the platform gives no name.
        return platformName ?: runCatching {
            File("/proc/self/cmdline")
                .readText(Charsets.UTF_8)
                .substringBefore('\u0000')
                .trim('\n', '\r', ' ')
                .takeIf { it.isNotEmpty() }
        }.getOrNull()
    }
}
