/*
 * Checks whether storage access is granted: hasStorage gathers all-files access and both legacy
 * permission results, storageGranted decides which of them counts, and requireStorage throws
 * IllegalStateException when access is missing.
 */
package com.privomex.pro.domain.setup

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment

import androidx.core.content.ContextCompat

object RequiredPermissions {
    val legacyStorage = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    fun hasStorage(context: Context): Boolean {
        // The && keeps isExternalStorageManager, which exists only from R, from running on older
        // versions.
        val allFiles = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            Environment.isExternalStorageManager()
        val read = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
        val write = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
        return storageGranted(Build.VERSION.SDK_INT, allFiles, read, write)
    }

    fun requireStorage(context: Context) {
        check(hasStorage(context)) {
            "Conclua a configuração de armazenamento do LUX ISO antes de abrir ou instalar aplicativos."
        }
    }

    /**
     * From R on, only all-files access counts; below R, READ and WRITE must both be granted, so
     * sdk 29 with read only gives false.
     */
    internal fun storageGranted(
        sdk: Int,
        allFiles: Boolean,
        read: Boolean,
        write: Boolean
    ): Boolean = if (sdk >= Build.VERSION_CODES.R) allFiles else read && write
}
