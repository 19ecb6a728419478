package com.privomex.pro.domain.unitv

import com.privomex.pro.domain.virtual.InstalledGuestRelease

object GuestLaunchUpdatePolicy {
    // Idade máxima de um snapshot do catálogo em cache.
    const val CACHE_SNAPSHOT_MAX_AGE_MS = 5L * 60L * 1000L

    /**
     * A null or negative age is rejected, and the bound is inclusive: 300000 ms passes, 300001
     * fails.
     */
    fun cacheSnapshotUsable(
        ageMs: Long?,
        maxMs: Long = CACHE_SNAPSHOT_MAX_AGE_MS
    ): Boolean = ageMs != null && ageMs in 0..maxMs

    /**
     * Com o mesmo código de versão, um SHA-256 publicado diferente do instalado
     * também conta como atualização.
     */
    fun decide(
        target: UnitvRelease?,
        installed: InstalledGuestRelease?,
        publishedSha256: String?
    ): GuestLaunchUpdate {
        if (target == null || installed == null) return GuestLaunchUpdate.NONE
        val newer = target.versionCode > installed.versionCode
        // The hash is compared only at equal version codes and ignores case, and a blank published
        // hash never counts.
        val shaMismatch = target.versionCode == installed.versionCode &&
            !publishedSha256.isNullOrBlank() &&
            !publishedSha256.equals(installed.apkSha256, ignoreCase = true)
        if (!newer && !shaMismatch) return GuestLaunchUpdate.NONE
        // The mandatory flag matters only once an update exists.
        return if (target.mandatory) GuestLaunchUpdate.MANDATORY
        else GuestLaunchUpdate.OPTIONAL
    }
}
