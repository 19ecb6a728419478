/*
 * Keeps per-app number rotation settings in one versioned JSON file that is written through
 * AtomicFile. forContainer layers the default, per-app and per-container entries into a
 * NumberRotationPolicy. applyCatalog merges catalog policies into the apps section and saves only
 * when the document changes.
 */
package com.privomex.pro.domain.virtual

import android.content.Context
import android.util.AtomicFile
import org.json.JSONObject
import java.io.File

object NumberRotationPolicies {
    private const val VERSION = 1
    private fun file(context: Context) = context.filesDir.resolve("number-rotation-policy.json")
    private fun read(context: Context): JSONObject? = file(context).let { value ->
        if (!value.exists() && !File(value.path + ".bak").exists()) return null
        // AtomicFile can restore from the .bak copy, so the document counts as absent only when
        // neither file exists.
        AtomicFile(value).openRead().bufferedReader().use { JSONObject(it.readText()) }
    }
    fun forContainer(context: Context, packageName: String, userId: Int): NumberRotationPolicy {
        val document = read(context) ?: return NumberRotationPolicy()
        check(document.getInt("version") == VERSION) {"Política de troca incompatível."}
        return resolve(document, packageName, userId)
    }
    /**
     * Later layers override earlier ones field by field: a default {intervalHours: 2} followed by
     * a container {enabled: false} gives enabled false with 120 minutes.
     */
    internal fun resolve(root: JSONObject, packageName: String, userId: Int): NumberRotationPolicy =
        listOf(
            root.optJSONObject("default"),
            root.optJSONObject("apps")?.optJSONObject(packageName),
            root.optJSONObject("containers")?.optJSONObject("$userId:$packageName")
        ).fold(NumberRotationPolicy()) { policy, source ->
            source?.let {
                NumberRotationPolicy(
                    enabled = it.optBoolean("enabled", policy.enabled),
                    intervalMinutes = when {
                        // Within one layer, intervalMinutes takes precedence over intervalHours.
                        it.has("intervalMinutes") -> it.optLong("intervalMinutes")
                        it.has("intervalHours") -> it.optLong("intervalHours") * 60
                        else -> policy.intervalMinutes
                    }
                )
            } ?: policy
        }
    @Synchronized
    fun applyCatalog(context: Context, policies: Map<String, NumberRotationPolicy>): Boolean {
        if (policies.isEmpty()) return false
        // An unreadable or corrupt file is treated as absent, so the merge starts from a fresh
        // document that then replaces the file.
        val current = runCatching { read(context) }.getOrNull()
        val next = merge(current, policies)
        if (current?.toString() == next.toString()) return false
        save(context, next)
        return true
    }
    internal fun merge(existing: JSONObject?, policies: Map<String, NumberRotationPolicy>): JSONObject {
        // Copying the existing document leaves the caller's object unmodified, so the comparison
        // in applyCatalog still sees the original.
        val root = existing?.let { JSONObject(it.toString()) } ?: JSONObject().put("version", VERSION)
        check(root.optInt("version", VERSION) == VERSION) {"Política de troca incompatível."}
        val apps = root.optJSONObject("apps") ?: JSONObject().also { root.put("apps", it) }
        // Each app entry is replaced whole, so older fields such as intervalHours are dropped;
        // blank package names are skipped.
        policies.forEach { (packageName, policy) ->
            if (packageName.isNotBlank()) apps.put(
                packageName,
                JSONObject()
                    .put("enabled", policy.enabled)
                    .put("intervalMinutes", policy.intervalMinutes)
            )
        }
        return root
    }
    @Synchronized
    fun save(context: Context, document: JSONObject) {
        check(document.getInt("version") == VERSION)
        val bytes = document.toString(2).toByteArray()
        AtomicFile(file(context)).run {
            val stream = startWrite()
            // On any failure the partial write is discarded, the previous file is kept, and the
            // error is rethrown.
            try {stream.write(bytes); finishWrite(stream)} catch (error: Throwable) {failWrite(stream); throw error}
        }
    }
}
