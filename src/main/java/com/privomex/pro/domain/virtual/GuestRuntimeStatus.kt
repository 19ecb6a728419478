package com.privomex.pro.domain.virtual

import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * The launch state of a guest, kept in its container directory: runtime-status.json, written by the
 * launcher when it asks the engine to start the guest, and runtime-lifecycle.json, written from
 * inside the guest as its lifecycle advances. Reads give null when a file is missing or unreadable.
 */
internal object GuestRuntimeStatus {
    fun read(context: Context, packageName: String, userId: Int): JSONObject? =
        readJson(File(VirtualContainerStore(context).guestDir(packageName, userId), STATUS))

    fun readLifecycle(context: Context, packageName: String, userId: Int): JSONObject? =
        readJson(File(VirtualContainerStore(context).guestDir(packageName, userId), LIFECYCLE))

    fun write(context: Context, packageName: String, userId: Int, status: JSONObject) {
        val directory = VirtualContainerStore(context).guestDir(packageName, userId)
        val temporary = File(directory, "$STATUS.tmp")
        temporary.writeText(status.toString())
        check(temporary.renameTo(File(directory, STATUS))) { "Não foi possível registrar a abertura da tela." }
    }

    private fun readJson(file: File): JSONObject? = runCatching { JSONObject(file.readText()) }.getOrNull()

    private const val STATUS = "runtime-status.json"
    private const val LIFECYCLE = "runtime-lifecycle.json"
}
