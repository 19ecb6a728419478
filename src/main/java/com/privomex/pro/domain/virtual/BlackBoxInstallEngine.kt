/*
 * Installs APKs through BlackBoxCore for one package and virtual user, as the update transaction's
 * engine. It also reports whether the installed app and the files under base match a release, or
 * whether neither exists yet.
 */
package com.privomex.pro.domain.virtual

import android.content.Context

import java.io.File

import top.drararen.blackbox.BlackBoxCore

internal class BlackBoxInstallEngine(
    private val userId: Int, private val context: Context,
    private val packageName: String, private val base: File
) : GuestUpdateTransaction.Engine {
    override fun install(apk: File) {
        val result = BlackBoxCore.get().installPackageAsUser(apk, userId)
        // A null or blank message from BlackBox falls back to the fixed Portuguese text.
        if (!result.success) throw IllegalStateException(result.msg?.takeIf { it.isNotBlank() } ?: "O BlackBox não instalou o APK do aplicativo.")
    }
    override fun matches(release: GuestUpdateRelease) =
        VirtualAppManager.isVirtualInstalled(context, packageName, userId) &&
            GuestUpdateFiles.matches(base, release) && GuestUpdateFiles.metadataMatches(context, base, release)
    override fun untouched() =
        !VirtualAppManager.isVirtualInstalled(context, packageName, userId) && !base.exists()
}
