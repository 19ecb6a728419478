/*
 * Forwards package install, removal, replacement and change broadcasts to the owner through
 * onChanged. A fresh install that carries a package name is first passed to
 * VirtualAppManager.consumePendingInstall on a worker thread. Only after that does onChanged run,
 * posted to the main thread. Every other broadcast calls onChanged directly.
 */
package com.privomex.pro.ui.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.privomex.pro.domain.virtual.VirtualAppManager

/**
 * BroadcastReceiver para mudanças de pacote no dispositivo.
 *
 * Ações: PACKAGE_ADDED, PACKAGE_REMOVED, PACKAGE_REPLACED, PACKAGE_CHANGED
 *
 * Quando um app for instalado/removido, chama onChanged.
 */
class PackageChangeReceiver(
    private val onChanged: () -> Unit
) : BroadcastReceiver() {

    companion object {
        val actions = arrayOf(
            "android.intent.action.PACKAGE_ADDED",
            "android.intent.action.PACKAGE_REMOVED",
            "android.intent.action.PACKAGE_REPLACED",
            "android.intent.action.PACKAGE_CHANGED"
        )

        fun filter(): Intent = Intent()

        fun dataScheme(): String = "package"

        /**
         * Nome do pacote contido na Uri, ou null.
         */
        fun pendingNameFromUri(uri: Uri?): String? = uri?.schemeSpecificPart
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // For a Uri such as package:com.example.app, this yields com.example.app.
        val packageName = intent.data?.schemeSpecificPart
        // Updates also send ACTION_PACKAGE_ADDED with this extra set to true, so they skip the
        // pending-install step.
        val replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)
        if (action == Intent.ACTION_PACKAGE_ADDED && !replacing && !packageName.isNullOrBlank()) {
            // Keeps the broadcast open after onReceive returns, until finish is called.
            val pendingResult = goAsync()
            Thread {
                try {
                    VirtualAppManager.consumePendingInstall(context, packageName)
                } catch (e: Exception) {
                    Log.e("LUX-Install", "Instalação pendente não concluída", e)
                } finally {
                    // This sits in finally, so the broadcast is closed and onChanged still runs
                    // even if the install step throws.
                    pendingResult.finish()
                    Handler(Looper.getMainLooper()).post { onChanged() }
                }
            }.start()
            // Returning here stops onChanged from also running synchronously below.
            return
        }
        onChanged()
    }
}
