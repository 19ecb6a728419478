/*
 * Builds one JSON diagnostics document per guest process and rewrites it to the guest directory
 * each time a stage is marked. Construction records the process ABI, the guest's ApplicationInfo
 * and the staging manifest from the app lib directory. Each mark(stage) adds an event with both
 * clocks, a readback of build and native identity properties, and the .so paths mapped in the
 * process. The raw maps also go to their own per-stage file. The events array is shared by
 * reference with the document, so every write carries all earlier events, and writes go through
 * AtomicFile.
 */
package com.privomex.pro.domain.virtual

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.util.AtomicFile

import black.android.content.pm.BRApplicationInfoL

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

import top.drararen.blackbox.core.NativeCore
import top.drararen.blackbox.core.env.BEnvironment
import top.drararen.blackbox.utils.NativeUtils

/**
 * Bootstrap diagnostics for a guest process: records ABI, staging and identity
 * snapshots per stage into the guest directory.
 */
internal class GuestBootstrapDiagnostics private constructor(
    private val host: Context,
    private val guest: Context,
    private val packageName: String,
    private val userId: Int,
    private val launchId: String,
) {
    /**
     * This same instance is stored under "events" in data, so appending here changes what every
     * later data.toString() writes.
     */
    private val events = JSONArray()
    private val info: ApplicationInfo = guest.applicationInfo
    private val root = VirtualContainerStore(host).guestDir(packageName, userId)
    /**
     * The pid in the stem gives concurrent processes of one package separate files; per-stage maps
     * files reuse this stem.
     */
    private val stem = "native-bootstrap-${Process.myPid()}"
    /**
     * Build values are read once here, so each event's readback can be compared with the values
     * seen at construction; appComponentFactory exists only from API 28, so older versions store
     * JSON null.
     */
    private val data = JSONObject()
        .put("schema", 1)
        .put("launchId", launchId)
        .put("pid", Process.myPid())
        .put("packageName", packageName)
        .put("processAbi", NativeUtils.processAbi())
        .put("process64Bit", Process.is64Bit())
        .put("buildCpuAbiBeforeIdentity", Build.CPU_ABI)
        .put("supportedAbisBeforeIdentity", JSONArray(Build.SUPPORTED_ABIS.toList()))
        .put("primaryCpuAbi", BRApplicationInfoL.get(info).primaryCpuAbi())
        .put("nativeLibraryDir", info.nativeLibraryDir)
        .put("sourceDir", info.sourceDir)
        .put(
            "appComponentFactory",
            if (Build.VERSION.SDK_INT >= 28) info.appComponentFactory else JSONObject.NULL,
        )
        .put("declaredApplication", info.className)
        .put("events", events)
        .also { object1 ->
            object1.put(
                "staging",
                runCatching {
                    // A missing or unparsable manifest stores the exception's class name under
                    // "unavailable" instead of failing construction.
                    JSONObject(File(BEnvironment.getAppLibDir(packageName), "native-libraries.json").readText())
                }.fold({ it }, { JSONObject().put("unavailable", it.javaClass.simpleName) }),
            )
        }

    /**
     * Synchronized because every call appends to the shared events array and rewrites the same
     * JSON file.
     */
    @Synchronized
    fun mark(stage: String) {
        // A failed read is kept as a Result, not thrown, so the event still records
        // mapsAvailable=false and mapsError.
        val maps = runCatching { File("/proc/self/maps").readText() }
        val event = JSONObject()
            .put("stage", stage)
            .put("elapsedRealtimeNs", SystemClock.elapsedRealtimeNanos())
            .put("time", System.currentTimeMillis())
            .put("mapsAvailable", maps.isSuccess)
        event.put(
            "identityReadback",
            runCatching {
                // Any throw while reading one property replaces the whole readback with {"error":
                // name}, so the other values are lost too.
                JSONObject()
                    .put("buildFingerprint", Build.FINGERPRINT)
                    .put("buildSerial", Build.SERIAL)
                    .put(
                        "androidId",
                        Settings.Secure.getString(guest.contentResolver, Settings.Secure.ANDROID_ID),
                    )
                    .put("nativeFingerprint", NativeCore.readRuntimeProperty("ro.build.fingerprint"))
                    .put("nativeSerial", NativeCore.readRuntimeProperty("ro.serialno"))
                    .put("nativeModel", NativeCore.readRuntimeProperty("ro.product.model"))
            }.fold(
                { it },
                { JSONObject().put("error", it.javaClass.simpleName) },
            ),
        )
        // Each maps line is cut after its first '/', kept only if it contains ".so", and
        // re-prefixed with '/'. For example, "... fd:05 123 /system/lib64/libc.so" gives
        // "/system/lib64/libc.so". Lines without a path give "" and are dropped, and distinct()
        // merges the several mappings of one library.
        maps.onSuccess { contents ->
            Unit.also {
                event.put(
                    "nativeModules",
                    JSONArray(
                        contents.lineSequence()
                            .mapNotNull { line ->
                                line.substringAfter("/", "")
                                    .takeIf { it.contains(".so") }
                                    ?.let { "/$it" }
                            }
                            .distinct()
                            .toList(),
                    ),
                )
                // The raw maps go to their own file rather than into the event log.
                commit(File(root, "$stem-$stage.maps"), contents)
            }
        }.onFailure { event.put("mapsError", it.javaClass.simpleName) }
        // The event is appended before serializing so the file includes it; the file is rewritten
        // in full each time and grows with the number of stages.
        events.put(event)
        commit(File(root, "$stem.json"), data.toString(2))
    }

    /**
     * finishWrite makes the new content replace the file; on any failure failWrite discards the
     * partial write and the error is rethrown, so the previous file remains but mark throws after
     * its event was already appended.
     */
    private fun commit(file: File, text: String) {
        val atomicFile = AtomicFile(file)
        val stream = atomicFile.startWrite()
        try {
            stream.write(text.toByteArray(Charsets.UTF_8))
            atomicFile.finishWrite(stream)
        } catch (failure: Throwable) {
            atomicFile.failWrite(stream)
            throw failure
        }
    }

    companion object {
        /** Diagnostics are disabled; always returns null. */
        @Suppress("UNUSED_PARAMETER")
        fun createIfEnabled(
            host: Context,
            guest: Context,
            packageName: String,
            userId: Int,
            launchId: String?,
        ): GuestBootstrapDiagnostics? {
            return null
        }
    }
}
