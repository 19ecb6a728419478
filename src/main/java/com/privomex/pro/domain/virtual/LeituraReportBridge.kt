/*
 * A content provider whose only working entry point is call(); query, insert, update, delete and
 * getType do nothing. Each call first requires the reports permission, then dispatches on the
 * method name: "environment" classifies the caller, "baseline" forwards to another provider, and
 * "record" checks a JSON report and stores it atomically. call is synchronized, so two record
 * calls never write the file at the same time.
 */
package com.privomex.pro.domain.virtual

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Process
import android.util.AtomicFile
import java.io.File
import java.io.FileOutputStream
import org.json.JSONObject

class LeituraReportBridge : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? = null

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(
        uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?,
    ): Int = 0

    @Synchronized
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val context = requireNotNull(context)
        context.enforceCallingOrSelfPermission(
            "com.privomex.pro.permission.LEITURA_REPORTS",
            "Relatórios restritos aos apps LUX.",
        )
        return when (method) {
            "environment" -> Bundle().apply {
                // A caller with this app's uid in a different process reports "container"; a call
                // from this same process, or from any other uid, reports "normal".
                putString(
                    "mode",
                    if (Binder.getCallingUid() == Process.myUid() &&
                        Binder.getCallingPid() != Process.myPid()
                    ) "container"
                    else "normal",
                )
            }
            "baseline" -> context.contentResolver.call(
                Uri.parse("content://com.privomex.leitura.reports"),
                "baseline",
                null,
                null,
            ) ?: Bundle.EMPTY
            "record" -> {
                // Each require throws IllegalArgumentException before anything is written;
                // JSONObject and getString also throw on malformed JSON or a missing key.
                require(arg == "container")
                val json = requireNotNull(extras?.getString("json"))
                require(json.length <= 131_072)
                val report = JSONObject(json)
                require(report.getString("package") == "com.privomex.leitura")
                require(report.getString("mode") == "container")
                val target = File(context.filesDir, "lab-reports").apply { mkdirs() }
                // AtomicFile replaces container.json only at finishWrite, so a failed write keeps
                // the previous report; each successful record overwrites the last.
                val file = AtomicFile(File(target, "container.json"))
                val output: FileOutputStream = file.startWrite()
                try {
                    output.write(json.toByteArray())
                    file.finishWrite(output)
                } catch (error: Throwable) {
                    file.failWrite(output)
                    throw error
                }
                Bundle().apply { putBoolean("ok", true) }
            }
            else -> throw IllegalArgumentException("Operação desconhecida: $method")
        }
    }
}
