package com.privomex.pro.domain.virtual

/** Recorded state of a guest update in progress. */
data class GuestUpdateJournal(
    val packageName: String,
    val userId: Int,
    val target: GuestUpdateRelease,
    val predecessor: GuestUpdateRelease?,
    val installedBefore: Boolean,
    val phase: GuestUpdatePhase,
    val startedAtWallMs: Long,
    val attempts: Int,
    val lastError: String?,
)
