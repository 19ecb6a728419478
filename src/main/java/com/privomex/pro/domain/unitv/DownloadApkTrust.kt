package com.privomex.pro.domain.unitv

import android.content.Context

import java.io.File

/**
 * Confiança do download do APK, delegada ao registro local de apps.
 */
object DownloadApkTrust {
    /**
     * Both calls forward unchanged to LabAppRegistry, so any checks or exceptions come from there.
     */
    fun expectedSize(context: Context, packageName: String): Long =
        LabAppRegistry.expectedSize(context, packageName)

    fun verify(context: Context, apk: File, packageName: String) {
        LabAppRegistry.verify(context, apk, packageName)
    }
}
