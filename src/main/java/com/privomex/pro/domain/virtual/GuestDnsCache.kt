/*
 * Inspects a guest package's DNS cache files and reports each finding as a diagnostic event. It
 * deletes those files when startup recovery supports the package. DNS_CACHE is looked for in both
 * the internal and external cache directories, while the HTTPDNS_DB database is only reported and
 * never deleted. File ages and sizes are reduced to coarse buckets before they are recorded, and
 * an event that fails to record does not stop the scan.
 */
package com.privomex.pro.domain.virtual

import android.content.Context
import android.util.Log
import java.io.File
import top.drararen.blackbox.core.env.BEnvironment

object GuestDnsCache {
    fun inspectAndRefresh(context: Context, packageName: String, userId: Int, abi: String?) {
        // This result gates both deletion and the "absent" event, so unsupported packages only get
        // presence reports.
        val enabled = GuestStartupRecovery.isSupported(packageName, abi)
        var found = false
        val cacheRoots = listOf(
            BEnvironment.getDataCacheDir(packageName, userId),
            BEnvironment.getExternalDataCacheDir(packageName, userId),
        )
        for (root in cacheRoots) {
            val target = File(root, DNS_CACHE)
            if (target.isFile) {
                found = true
                // Clamped so a negative length reads as empty in sizeBucket, and measured before
                // deletion so the cleared event still reports the old size.
                val size = target.length().coerceAtLeast(0L)
                record(context, packageName, userId, "GUEST_DNS_CACHE", false, "dns-cache:present:${ageBucket(ageMs(target))}:${sizeBucket(size)}")
                if (enabled) {
                    // A thrown exception counts as a failed delete, and the refresh event is
                    // flagged as a failure whenever deleted is false.
                    val deleted = runCatching { target.delete() }.getOrDefault(false)
                    record(context, packageName, userId, "GUEST_DNS_CACHE_REFRESHED", !deleted, if (deleted) "dns-cache:cleared:${sizeBucket(size)}" else "dns-cache:clear-failed:${sizeBucket(size)}")
                }
            }
        }
        // Reported at most once, after both roots are checked; a file that exists only in the
        // external root still counts as found.
        if (enabled && !found) {
            record(context, packageName, userId, "GUEST_DNS_CACHE", false, "dns-cache:absent")
        }
        val httpDns = File(BEnvironment.getDataDir(packageName, userId), "databases/$HTTPDNS_DB")
        if (httpDns.isFile) {
            record(context, packageName, userId, "GUEST_DNS_CACHE", false, "httpdns-db:present:${ageBucket(ageMs(httpDns))}:${sizeBucket(httpDns.length())}")
        }
    }

    private fun record(context: Context, packageName: String, userId: Int, code: String, failure: Boolean, stage: String) {
        // Exceptions from recordHost stop here, and only the exception class name is logged.
        runCatching { GuestDiagnostics.recordHost(context, packageName, userId, code, failure, stage, "host", "partial") }
            .onFailure { Log.w("LUX-DnsCache", "event ignored: ${it.javaClass.simpleName}") }
    }

    // -1 when the modification time is unknown
    private fun ageMs(file: File): Long = file.lastModified().let { if (it <= 0L) -1L else (System.currentTimeMillis() - it).coerceAtLeast(0L) }

    /**
     * Each limit is exclusive, so an age of exactly 3,600,000 ms falls in "lt1d", not "lt1h".
     */
    private fun ageBucket(ageMs: Long): String = when {
        ageMs < 0L -> "unknown"
        ageMs < HOUR_MS -> "lt1h"
        ageMs < DAY_MS -> "lt1d"
        ageMs < 7L * DAY_MS -> "lt7d"
        else -> "old"
    }

    /**
     * Example: 4096 bytes gives "lt64k", 4095 gives "lt4k", and 0 or less gives "empty".
     */
    private fun sizeBucket(size: Long): String = when {
        size <= 0L -> "empty"
        size < 4L * 1024L -> "lt4k"
        size < 64L * 1024L -> "lt64k"
        else -> "large"
    }

    private const val DNS_CACHE = "dns.cache"
    private const val HTTPDNS_DB = "aliclound_httpdns.db"
    private const val MINUTE_MS = 60L * 1000L
    private const val HOUR_MS = 60L * MINUTE_MS
    private const val DAY_MS = 24L * HOUR_MS
}
